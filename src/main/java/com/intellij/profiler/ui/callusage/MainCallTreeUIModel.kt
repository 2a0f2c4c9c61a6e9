/*
 * Adapts a profiler call tree for a Swing tree view, showing each node's share either of its
 * parent or of the whole tree. The choice is read from the current call tree state on every call.
 * The same fraction drives a filter that can hide nodes under one percent, and the filter wraps
 * the base class's direct child access. Path lookup builds a node's ancestor chain, unwrapping
 * proxy nodes, then drops path nodes hidden inside folded groups. Changes are announced as Swing
 * structure, removal and insertion events.
 */
package com.intellij.profiler.ui.callusage

import com.intellij.profiler.CallTreeState
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.ProxyCallTreeNode
import com.intellij.profiler.model.RichCallTreeModel
import com.intellij.profiler.model.visibleChildren
import com.intellij.profiler.ui.grouping.FoldingNodesGroup
import javax.swing.tree.TreePath

class MainCallTreeUIModel(
  private val richTreeModel: RichCallTreeModel<BaseCallStackElement>? = null,
  metrics: ValueMetric? = null,
  private val callTreeStateProvider: () -> CallTreeState = { settings.state.callTreeState },
  override val shouldUseDiffColumns: Boolean = false
) : CallTreeUIModel(richTreeModel?.callTree, metrics) {
  // The filter reads the state each time it is asked, so toggling the setting needs no rebuild of
  // the model.
  private val hideLessThanOnePercentCallsFilter = HideSmallNodesCallTreeFilter()
  private val filteredChildrenAccess = FilteredChildrenAccess(hideLessThanOnePercentCallsFilter, directAccessChildren)

  // Pairs a fraction with the base it was measured against, so callers can tell the two display
  // modes apart.
  data class TreeNodeToggledViewFraction(val fractionValue: Double, val type: Type) {
    enum class Type {
      OfParent, OfRoot
    }
  }

  val callTree: CallTreeNode<BaseCallStackElement>?
    get() = richTreeModel?.callTree

  public override fun getFraction(node: UIVisibleCallTreeNode<BaseCallStackElement>): Double {
    return treeNodeToggledViewFraction(node).fractionValue
  }

  fun getPathFromRootToNode(node: CallTreeNode<out BaseCallStackElement>): List<CallTreeNode<BaseCallStackElement>> {
    // The ancestor walk stops at the root's parent, so the root itself stays in the path.
    val rootsParent = root?.parent
    // A proxy is replaced by its base node so the parent walk follows the underlying tree.
    val realNode = node.let { if (it is ProxyCallTreeNode) it.baseNode else it }
    return trimFoldedNodes(traverseParents(realNode) { it != rootsParent } + realNode)
  }

  // After a folded group, continue from the first path node that is one of its visible children
  private fun trimFoldedNodes(nodes: List<CallTreeNode<out BaseCallStackElement>>): List<CallTreeNode<BaseCallStackElement>> {
    val result = ArrayList<CallTreeNode<BaseCallStackElement>>()
    var idx = 0
    while (idx < nodes.size) {
      val node = nodes[idx++]
      result.add(node)
      // The last node is kept without a folding check, since no path nodes follow it.
      if (idx >= nodes.size) break
      // Example: path [A, G, B, C], where G is folded and C is its only visible child, gives [A,
      // G, C].
      if (node is FoldingNodesGroup && node.isFolded) {
        val visibleChildren = node.visibleChildren()
        // Jump ahead to the first path node that is a visible child of the folded group, skipping
        // the hidden nodes between. If none is found, the rest of the path is hidden in the group,
        // so the path ends at the group.
        idx = nodes.indexOfFirst { visibleChildren.contains(it) }
        if (idx < 0) break
      }
    }
    return result
  }

  fun fireModelChanged() {
    // Reports a structure change at the root with no child indices, and does nothing when there is
    // no root.
    root?.let { treeStructureChanged(TreePath(it), IntArray(0), null) }
  }

  fun fireModelChanged(path: TreePath, oldChildren: Array<Any?>?, newChildren: Array<Any?>?) {
    // Removal is reported before insertion, with indices 0 to n-1. For three old children the
    // indices are [0, 1, 2].
    if (oldChildren?.isNotEmpty() == true) treeNodesRemoved(path, IntArray(oldChildren.size) { it }, oldChildren)
    if (newChildren?.isNotEmpty() == true) treeNodesInserted(path, IntArray(newChildren.size) { it }, newChildren)
  }

  fun recursionCount(node: CallTreeNode<out BaseCallStackElement>): Int {
    // Returns 0 when there is no rich model.
    return richTreeModel?.recursionCount(node) ?: 0
  }

  public override fun getChildrenAccess(): ChildrenAccess<CallTreeNode<BaseCallStackElement>> {
    return filteredChildrenAccess
  }

  fun treeNodeToggledViewFraction(view: UIVisibleCallTreeNode<BaseCallStackElement>): TreeNodeToggledViewFraction {
    return if (callTreeStateProvider().showPercentsOfRoot) {
      TreeNodeToggledViewFraction(view.fractionOfAllCallsDouble, TreeNodeToggledViewFraction.Type.OfRoot)
    }
    else {
      TreeNodeToggledViewFraction(view.fractionOfParentCallDouble, TreeNodeToggledViewFraction.Type.OfParent)
    }
  }

  private inner class HideSmallNodesCallTreeFilter : TreeFilter<CallTreeNode<out BaseCallStackElement>> {
    override val isEnabled: Boolean
      get() = callTreeStateProvider().hideLessOnePercents

    override fun apply(value: CallTreeNode<out BaseCallStackElement>): Boolean {
      // 0.01 is one percent, measured against the same base as the displayed value, parent or
      // root.
      return treeNodeToggledViewFraction(getUIVisibleNodeView(value)).fractionValue >= 0.01
    }
  }
}
