// Stand-in for the host platform's action toolbars: a Swing row of buttons, custom components where the action has one.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

class ActionToolbar internal constructor(private val place: String, private val group: ActionGroup, horizontal: Boolean) {
  val component: JComponent = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
  var targetComponent: JComponent? = null
    private set

  init {
    for (action in group.getChildren(null)) {
      val presentation = action.templatePresentation.clone()
      val button = if (action is CustomComponentAction) action.createCustomComponent(presentation, place)
      else ActionButtonWithText(action, presentation, place, DEFAULT_MINIMUM_BUTTON_SIZE)
      presentation.putClientProperty(CustomComponentAction.COMPONENT_KEY, button)
      component.add(button)
    }
  }

  var layoutStrategy: com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy? = null

  fun setTargetComponent(component: JComponent?) {
    targetComponent = component
  }

  companion object {
    @JvmField
    val DEFAULT_MINIMUM_BUTTON_SIZE: Dimension = Dimension(22, 22)
  }
}
