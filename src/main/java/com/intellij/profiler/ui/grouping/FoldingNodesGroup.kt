/*
 * Models a foldable run of call-tree nodes that stands in for its start node, taking that node's
 * call, total time, depth, parent, data and children. The group's members are found by a
 * breadth-first walk from the start that stops descending at any end node. `maxDepth` defaults to
 * the deepest end node, or to the start's depth when there are no end nodes.
 */
package com.intellij.profiler.ui.grouping

import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.MainCallTreeNode
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.CallWithValue
import com.intellij.util.containers.JBIterable
import com.intellij.util.containers.JBTreeTraverser
import org.jetbrains.annotations.ApiStatus

/**
 * Represents a group of [MainCallTreeNode]s
 */
@ApiStatus.Experimental
class FoldingNodesGroup<Call : BaseCallStackElement>(
  val groupStart: MainCallTreeNode<Call>,
  val groupEnd: List<MainCallTreeNode<Call>>,
  val maxDepth: Int = groupEnd.maxOfOrNull { call -> call.depth } ?: groupStart.depth,
) : MainCallTreeNode<Call>(
  call = groupStart.data?.call,
  totalTime = groupStart.data?.value ?: 0,
  depth = groupStart.depth,
  parent = groupStart.parent
) {
  // Groups begin folded, so `labelText` first returns the expand text.
  var isFolded = true
  // Counted once at construction and includes the start and end nodes; for a group a→b→c ending at
  // c, size is 3.
  val size = nodes().count()
  // Receives the count of nodes other than the start, which is 2 in the a→b→c example.
  var expandLabelText = commonProfilerMessage("ui.default.expand.label.text", size - 1)
  var collapseLabelText = commonProfilerMessage("ui.default.collapse.label.text")

  // Throws if the start node has no data.
  override val data: CallWithValue<Call>
    get() = groupStart.data!!

  override val children: List<MainCallTreeNode<Call>>
    get() = groupStart.children

  /** The length of the folding group, e.g., for the group of /a/b/c it's 3, for /a/b it's 2 */
  val length: Int
    get() = maxDepth - groupStart.depth + 1

  val labelText: String
    get() = if (isFolded) expandLabelText else collapseLabelText

  /** All nodes under this group */
  fun nodes(): JBIterable<CallTreeNode<Call>> =
    JBTreeTraverser<CallTreeNode<Call>> { if (groupEnd.contains(it)) emptyList() else it.children }
      .withRoot(groupStart)
      .bfsTraversal()
}
