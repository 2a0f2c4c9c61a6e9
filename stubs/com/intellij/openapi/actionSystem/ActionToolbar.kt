// Stand-in for the host platform's action toolbars: a Swing row (or column) of buttons, run with the data of the target component.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JPopupMenu

class ActionToolbar internal constructor(private val place: String, private val group: ActionGroup, horizontal: Boolean) {
  val component: JComponent = JPanel().apply { layout = if (horizontal) FlowLayout(FlowLayout.LEFT, 0, 0) else BoxLayout(this, BoxLayout.Y_AXIS) }
  @set:JvmName("assignTargetComponent")
  var targetComponent: JComponent? = null

  fun setTargetComponent(component: JComponent?) {
    targetComponent = component
  }
  @set:JvmName("assignLayoutStrategy")
  var layoutStrategy: ToolbarLayoutStrategy = ToolbarLayoutStrategy.NOWRAP_STRATEGY

  fun setLayoutStrategy(strategy: ToolbarLayoutStrategy) {
    layoutStrategy = strategy
  }

  private val context: DataContext get() = UiDataProvider.dataContextOf(targetComponent ?: component)

  init {
    for (action in group.getChildren(null)) {
      val presentation = action.templatePresentation.clone()
      val button = when {
        action is Separator -> continue
        action is CustomComponentAction -> action.createCustomComponent(presentation, place)
        action is ActionGroup && action.isPopup -> JButton(presentation.icon).apply {
          toolTipText = presentation.text
          if (presentation.icon == null) text = presentation.text
          addActionListener {
            val menu = JPopupMenu()
            ActionPopupMenu.fill(menu, action, context, place)
            menu.show(this, 0, height)
          }
        }
        action is ActionGroup -> continue
        else -> object : ActionButtonWithText(action, presentation, place, DEFAULT_MINIMUM_BUTTON_SIZE) {
          override fun fireActionPerformed(event: java.awt.event.ActionEvent) =
            ActionUtil.invokeAction(action, context, place, null, null)
        }.apply {
          if (presentation.icon != null) {
            toolTipText = presentation.text
            text = null
          }
        }
      }
      presentation.putClientProperty(CustomComponentAction.COMPONENT_KEY, button)
      component.add(button)
    }
  }

  /** Updates the actions' presentations, as the host does on its timer. */
  fun updateActionsImmediately() {
    for (action in group.getChildren(null)) {
      val event = AnActionEvent(context, action.templatePresentation.clone(), place)
      action.update(event)
    }
  }

  companion object {
    @JvmField
    val DEFAULT_MINIMUM_BUTTON_SIZE: Dimension = Dimension(22, 22)
  }
}
