/*
 * Relays fold and unfold events for call tree node groups to the Swing tree shown by the renderer.
 * Both handlers read the tree's model and return early if it is not a MainCallTreeUIModel. They
 * then switch to the EDT to apply the change through applyFoldingChange or applyManyGroupsChange.
 */
package com.intellij.profiler.ui.callusage

import com.intellij.openapi.application.EDT
import com.intellij.profiler.MainCallTreeNode
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.ui.grouping.FoldingNodesGroup
import com.intellij.profiler.ui.grouping.GroupingListener
import javax.swing.tree.TreePath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CallUsageTreeGroupingListener(private val renderer: CallUsageTreeCellRenderer) : GroupingListener {

  private fun getModel() = renderer.tree.model as? MainCallTreeUIModel

  override fun currentRoot() = getModel()?.root as? MainCallTreeNode<*>

  override suspend fun oneGroupFoldingStateChanged(group: FoldingNodesGroup<*>) {
    val model = getModel() ?: return
    // These are the child lists before and after the toggle: if the group is now folded, it used
    // to show groupStart's children and now shows those of each groupEnd node, and if it is
    // unfolded the two lists swap.
    val beforeFolding = if (group.isFolded) model.getChildrenAccess().getChildren(group.groupStart) else group.groupEnd.flatMap(model.getChildrenAccess()::getChildren)
    val afterFolding = if (group.isFolded) group.groupEnd.flatMap(model.getChildrenAccess()::getChildren) else model.getChildrenAccess().getChildren(group.groupStart)
    // The cast throws if the group is not also a call tree node, because the tree needs its path
    // from the root.
    val fromRoot = TreePath(model.getPathFromRootToNode(group as CallTreeNode<out BaseCallStackElement>).toTypedArray())
    // The lists are built on the calling context, and only the tree update runs on the EDT.
    withContext(Dispatchers.EDT) {
      applyFoldingChange(model, fromRoot, beforeFolding, afterFolding, group, renderer)
    }
  }

  override suspend fun manyGroupsFoldingStateChanged(groups: List<FoldingNodesGroup<*>>) {
    val model = getModel() ?: return
    withContext(Dispatchers.EDT) {
      applyManyGroupsChange(model, groups, renderer)
    }
  }
}
