/*
 * Defines two profiler actions that read the selected frame from the action's data context under
 * SELECTED_ELEMENT: one opens the frame's source, the other copies its full name to the clipboard.
 * The navigate action can also be hooked onto a call tree table by a double-click listener, which
 * finds the frame from the clicked row instead of from the data context. Both actions update on a
 * background thread.
 */
package com.intellij.profiler.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.profiler.navigateToSourceWithSingleClick
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.ui.calltree.CallWithValueTreeTable
import com.intellij.profiler.ui.calltree.SELECTED_ELEMENT
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

/** Opens the source of the frame selected in a profiler view (the data's [SELECTED_ELEMENT]). */
class DefaultNavigateToSourceAction : DumbAwareAction(profilerMessage("action.navigate.to.source.text")) {
  override fun update(e: AnActionEvent) {
    // actionPerformed checks these values again and returns quietly if any is missing.
    e.presentation.isEnabled = e.project != null && e.getData(SELECTED_ELEMENT) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val element = e.getData(SELECTED_ELEMENT) ?: return
    val component = e.getData(PlatformDataKeys.CONTEXT_COMPONENT) as? JComponent ?: return
    // The mouse event is passed only when a click invoked the action, otherwise null.
    navigateToSourceWithSingleClick(project, element, component, e.inputEvent as? MouseEvent)
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  companion object {
    /** A double click on a row of [treeTable] opens that frame's source. */
    fun installOn(treeTable: CallWithValueTreeTable) {
      treeTable.tree.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
          // Every click other than a left double click is ignored.
          if (e.clickCount != 2 || e.button != MouseEvent.BUTTON1) return
          // The row under the pointer, found by its tree path, decides the frame, not the current
          // selection; without a frame nothing happens.
          val element = treeTable.selectedItem(treeTable.tree.getPathForLocation(e.x, e.y)?.lastPathComponent) ?: return
          navigateToSourceWithSingleClick(treeTable.project, element, treeTable.tree, e)
        }
      })
    }
  }
}

/** Copies the name of the frame selected in a profiler view. */
val dataContextBasedCopyFrameAction: DumbAwareAction = object : DumbAwareAction(profilerMessage("action.copy.frame.text")) {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.getData(SELECTED_ELEMENT) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val element = e.getData(SELECTED_ELEMENT) ?: return
    // Copies fullName, the same text that toString gives.
    CopyPasteManager.getInstance().contents = StringSelection(element.fullName())
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
