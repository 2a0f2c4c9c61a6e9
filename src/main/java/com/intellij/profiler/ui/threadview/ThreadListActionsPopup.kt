/*
 * Builds the thread list's context menu from two sources: one show action for each distinct
 * secondary metric found in the list's threads, and the synchronizer's sort actions. The threads
 * are copied from the list model once, when this object is created, so the menu reflects the model
 * at that moment.
 */
package com.intellij.profiler.ui.threadview

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.profiler.profilerMessage
import com.intellij.ui.PopupHandler

internal class ThreadListActionsPopup(private val threadList: ThreadList) {

  private val threads: List<UIVisibleThreadInfo> = threadList.list.model.let { model ->
    List(model.size) { model.getElementAt(it) }
  }
  private val group = buildActionGroup()

  fun registerMouseAdapterInList() {
    group?.let { PopupHandler.installPopupMenu(threadList.list, it, "ProfilerThreadViewPopup") }
  }

  /**
   * Returns null when there are neither show nor main sort actions, and then no popup is
   * installed.
   */
  private fun buildActionGroup(): DefaultActionGroup? {
    val showActions = getShowActions()
    val sortActions = getSortActions()
    val mainSortActions = sortActions.mainActions
    if (showActions.isEmpty() && mainSortActions.isEmpty()) {
      return null
    }
    return DefaultActionGroup().apply {
      addAll(showActions)
      // A separator is added only between two non-empty sections.
      if (showActions.isNotEmpty() && mainSortActions.isNotEmpty()) {
        addSeparator()
      }
      addAll(mainSortActions)
      // The keep-similar-threads-close action, when present, always gets a separator before it,
      // even with no items above.
      sortActions.keepSimilarThreadsCloseAction?.let {
        addSeparator()
        add(it)
      }
    }
  }

  private fun getShowActions(): List<AnAction> {
    return getAllPresentedSecondaryMetrics(threads)
      .map { ShowMetricAction(it, this, profilerMessage("ui.threadlist.show.action.message", it.name)) }
  }

  private fun getSortActions(): ThreadListSortActions = threadList.synchronizer.sortActions

  companion object {
    private fun getAllPresentedSecondaryMetrics(threads: Collection<UIVisibleThreadInfo>): List<ThreadMetric<*>> {
      // Metrics that are equal collapse to one entry, so many threads sharing a metric give a
      // single action.
      return threads.flatMap { it.secondaryMetrics }.distinct()
    }
  }
}
