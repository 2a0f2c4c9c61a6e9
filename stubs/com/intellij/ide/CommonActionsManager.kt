// Stand-in for the host platform's common tree actions: collapse all.
package com.intellij.ide

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.JComponent

/** Expands and collapses a tree. */
interface TreeExpander {
  fun expandAll()
  fun canExpand(): Boolean
  fun collapseAll()
  fun canCollapse(): Boolean
}

class CommonActionsManager {
  /**
   * The component is ignored here; the platform's action also registers its collapse shortcut on
   * it.
   */
  fun createCollapseAllAction(expander: TreeExpander, component: JComponent): AnAction =
    object : AnAction("Collapse All", null, AllIcons.Actions.Collapseall) {
      override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = expander.canCollapse()
      }

      override fun actionPerformed(e: AnActionEvent) = expander.collapseAll()
    }

  companion object {
    private val INSTANCE = CommonActionsManager()

    @JvmStatic
    fun getInstance(): CommonActionsManager = INSTANCE
  }
}
