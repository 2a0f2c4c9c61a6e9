/*
 * Toolbar action that shows or hides the thread list belonging to the same view as the given
 * component. Its icon and text follow the stored show option, while a click flips the visibility
 * of the located ThreadList, whose setter writes that option back. The list is found lazily by
 * walking up through enclosing one-pixel splitters.
 */
package com.intellij.profiler.ui.threadview

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.ui.ComponentUtil
import com.intellij.ui.OnePixelSplitter
import java.awt.Component
import javax.swing.JComponent

class ToggleThreadListAction(private val component: JComponent) : DumbAwareAction() {
  private val uiOptions = CommonProfilerUISettings.getInstance().state.threadListOptions
  /**
   * Resolved on first click and cached, so later changes to the component hierarchy are not seen.
   */
  private val correspondingThreadList by lazy { findCorrespondingThreadList() }


  /**
   * Update only reads the stored option, so it runs on a background thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT
  
  override fun update(e: AnActionEvent) {
    if (uiOptions.show) {
      e.presentation.icon = AllIcons.General.ChevronLeft
      e.presentation.text = commonProfilerMessage("ui.threadlist.hide")
    }
    else {
      e.presentation.icon = AllIcons.General.ChevronRight
      e.presentation.text = commonProfilerMessage("ui.threadlist.show")
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The logged flag is the state after toggling: true when the list is about to be shown.
    val isVisibleBeforeAction = correspondingThreadList.isVisible
    ProfilerUsageTriggerCollector.logSnapshotInteraction(
      ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.THREAD_LIST_SHOW, e, !isVisibleBeforeAction)

    correspondingThreadList.isVisible = !isVisibleBeforeAction
  }

  /**
   * For each enclosing OnePixelSplitter, looks for a ThreadList inside its first component; if
   * none is there, return@let falls through and the search resumes from that splitter's parent.
   * When no splitter remains, an error is thrown.
   */
  private fun findCorrespondingThreadList(): ThreadList {
    var current: Component? = component
    while (current != null) {
      val splitter = ComponentUtil.getParentOfType(OnePixelSplitter::class.java, current)
      splitter?.firstComponent?.let { threadListContainer ->
        return ComponentUtil.findComponentsOfType(threadListContainer, ThreadList::class.java).firstOrNull() ?: return@let
      }

      // continue the search above the splitter that was just checked
      current = splitter?.parent
    }

    error("Couldn't find ThreadList for the corresponding flame graph")
  }
}
