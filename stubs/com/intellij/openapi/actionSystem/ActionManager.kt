// Stand-in for the host platform's action manager: the actions and groups that plugin.xml registers.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.components.service

abstract class ActionManager {
  abstract fun getAction(actionId: String): AnAction?
  abstract fun getId(action: AnAction): String?
  abstract fun registerAction(actionId: String, action: AnAction)
  abstract fun unregisterAction(actionId: String)
  abstract fun getActionIdList(prefix: String): List<String>

  /** A popup menu of [group]'s actions, run with the data of the component the menu opens on. */
  fun createActionPopupMenu(place: String, group: ActionGroup): ActionPopupMenu = ActionPopupMenu(place, group)

  fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar = ActionToolbar(place, group, horizontal)

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = service()
  }
}

class ActionPopupMenu internal constructor(place: String, group: ActionGroup) {
  val component: javax.swing.JPopupMenu = object : javax.swing.JPopupMenu() {
    override fun show(invoker: java.awt.Component?, x: Int, y: Int) {
      removeAll()
      val context = UiDataProvider.dataContextOf(invoker)
      fill(this, group, context, place)
      super.show(invoker, x, y)
    }
  }

  companion object {
    /** Adds [group]'s enabled actions to [menu], sub-menus for popup groups. */
    internal fun fill(menu: javax.swing.JComponent, group: ActionGroup, context: DataContext, place: String) {
      for (action in group.getChildren(AnActionEvent(context, group.templatePresentation.clone(), place))) {
        val event = AnActionEvent(context, action.templatePresentation.clone(), place)
        when {
          action is Separator -> menu.add(javax.swing.JPopupMenu.Separator())
          // Sub-groups shown as sub-menus get no update call here, so their text comes from the
          // template presentation and they are never hidden; the platform updates groups like
          // other actions before it shows them.
          action is ActionGroup && action.isPopup -> menu.add(javax.swing.JMenu(action.templatePresentation.text).also { fill(it, action, context, place) })
          action is ActionGroup -> fill(menu, action, context, place)
          else -> {
            action.update(event)
            if (!event.presentation.isVisible) continue
            val text = event.presentation.text ?: continue
            val item = if (action is ToggleAction) javax.swing.JCheckBoxMenuItem(text, action.isSelected(event)) else javax.swing.JMenuItem(text)
            item.icon = event.presentation.icon
            item.isEnabled = event.presentation.isEnabled
            item.addActionListener { com.intellij.openapi.actionSystem.ex.ActionUtil.invokeAction(action, context, place, null, null) }
            menu.add(item)
          }
        }
      }
    }
  }
}
