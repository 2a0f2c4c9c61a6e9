package com.intellij.profiler.ui.grouping

import com.intellij.profiler.MainCallTreeNode
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.parentsIterable

/** Folds chains of nodes (for example framework frames) into one group node of the call tree. */
interface ProfilerNodesGrouper {
  fun isApplicable(node: MainCallTreeNode<*>): Boolean

  fun <T : BaseCallStackElement> groupWithRootNode(node: MainCallTreeNode<T>): FoldingNodesGroup<T>?

  /** Called once the whole tree is grouped, with every group this grouper made. */
  fun <T : BaseCallStackElement> postprocessGroups(groups: List<FoldingNodesGroup<T>>) {}

  /**
   * validateGroup holds only if there is at least one end and each is a strict descendant of
   * groupStart, compared by identity.
   */
  companion object {
    /** A group must end somewhere strictly below its start. */
    fun validateGroup(group: FoldingNodesGroup<*>): Boolean =
      group.groupEnd.isNotEmpty() &&
      group.groupEnd.all { end -> end !== group.groupStart && end.parentsIterable().any { it === group.groupStart } }
  }
}
