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
import javax.swing.SwingUtilities
import javax.swing.Timer

class ActionToolbar internal constructor(private val place: String, private val group: ActionGroup, horizontal: Boolean) {
  /** Updates the presentations on a timer while shown, as the host does. */
  private val timer = Timer(500) { updateActionsImmediately() }
  val component: JComponent = object : JPanel() {
    override fun addNotify() = super.addNotify().also { timer.start(); updateActionsImmediately() }
    override fun removeNotify() = super.removeNotify().also { timer.stop() }
  }.apply { layout = if (horizontal) FlowLayout(FlowLayout.LEFT, 0, 0) else BoxLayout(this, BoxLayout.Y_AXIS) }
  private val shown = ArrayList<Triple<AnAction, Presentation, JComponent>>()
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
    updateWhileShown(component, ::updateActionsImmediately)
    for (action in actions(group)) {
      val presentation = action.templatePresentation.clone()
      val button = when {
        // Separators get no component here, while the host's toolbar draws a divider for each.
        action is Separator -> continue
        action is CustomComponentAction -> action.createCustomComponent(presentation, place)
        action is ActionGroup && action.isPopup -> JButton(presentation.icon).apply {
          toolTipText = presentation.text
          if (presentation.icon == null) text = presentation.text
          addActionListener {
            val menu = JPopupMenu()
            ActionPopupMenu.fill(menu, action, context, place)
            menu.show(this, 0, height)
            SwingUtilities.invokeLater { updateActionsImmediately() }
          }
        }
        else -> object : ActionButtonWithText(action, presentation, place, DEFAULT_MINIMUM_BUTTON_SIZE) {
          override fun fireActionPerformed(event: java.awt.event.ActionEvent) = ActionUtil.invokeAction(action, context, place, null, null)
        }
      }
      presentation.putClientProperty(CustomComponentAction.COMPONENT_KEY, button)
      if (button is ActionButtonWithText && presentation.icon != null) {
        button.toolTipText = presentation.text
        button.text = null
      }
      component.add(button)
      shown += Triple(action, presentation, button)
    }
  }

  /** The children of [group], with those of its groups that are not popups in their place. */
  private fun actions(group: ActionGroup): List<AnAction> =
    group.getChildren(null).flatMap { if (it is ActionGroup && !it.isPopup) actions(it) else listOf(it) }

  /** Updates the actions' presentations, as the host does on its timer. */
  fun updateActionsImmediately() {
    for ((action, presentation, button) in shown) {
      action.update(AnActionEvent(context, presentation, place))
      if (action is CustomComponentAction) continue
      if (button is ActionButtonWithText && presentation.icon == null) button.text = presentation.text
      button.isEnabled = presentation.isEnabled
      button.isVisible = presentation.isVisible
    }
  }

  companion object {
    @JvmField
    val DEFAULT_MINIMUM_BUTTON_SIZE: Dimension = Dimension(22, 22)

    /** The updates of the toolbars now shown; the host updates every shown toolbar after an action. */
    private val shownUpdates = LinkedHashSet<Runnable>()

    /** Runs [update] after each action while [component] is shown. */
    @JvmStatic
    fun updateWhileShown(component: JComponent, update: Runnable) =
      component.addHierarchyListener { if (component.isShowing) shownUpdates += update else shownUpdates -= update }

    /** Updates every shown toolbar once the action's own events are done. */
    @JvmStatic
    fun updateAllShown() = SwingUtilities.invokeLater { shownUpdates.toList().forEach(Runnable::run) }
  }
}
