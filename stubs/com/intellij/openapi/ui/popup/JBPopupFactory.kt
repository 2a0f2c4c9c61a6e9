// Stand-in for the host platform's popups: an action list in a Swing popup menu.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.util.Condition
import java.awt.Component
import javax.swing.JPopupMenu

class JBPopup internal constructor(val actions: List<AnAction>, val preselected: AnAction?, private val dataContext: DataContext) {
  private val menu = JPopupMenu().apply {
    for (action in actions) {
      if (action is Separator) { addSeparator(); continue }
      add(action.templatePresentation.text ?: "").addActionListener { choose(action) }
    }
  }

  /** Runs [action] as if it was picked from the list. */
  fun choose(action: AnAction) {
    menu.isVisible = false
    ActionUtil.invokeAction(action, dataContext, "Popup", null, null)
  }

  fun showUnderneathOf(component: Component) {
    if (component.isShowing) menu.show(component, 0, component.height)
  }
}

class JBPopupFactory private constructor() {
  enum class ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }

  fun createActionGroupPopup(
    title: String?, actionGroup: ActionGroup, dataContext: DataContext, selectionAid: ActionSelectionAid?,
    showDisabledActions: Boolean, disposeCallback: Runnable?, maxRowCount: Int, preselectCondition: Condition<in AnAction>?,
    actionPlace: String?,
  ): JBPopup {
    val actions = actionGroup.getChildren(null).toList()
    return JBPopup(actions, actions.firstOrNull { preselectCondition?.value(it) == true }, dataContext)
  }

  companion object {
    private val INSTANCE = JBPopupFactory()

    @JvmStatic
    fun getInstance(): JBPopupFactory = INSTANCE
  }
}
