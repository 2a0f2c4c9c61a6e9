/*
 * Lists a call tree node's children from the UI model's visible tree for traversal, ordering diff
 * nodes by value.
 */
package com.intellij.profiler.ui.callusage

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.diff.DiffCallTreeNode

class CallTreeDirectChildrenAccess(
  private val callTreeUIModel: CallTreeUIModel,
) : DirectChildrenAccess<CallTreeNode<BaseCallStackElement>>() {
  override fun getChildren(parent: CallTreeNode<BaseCallStackElement>): List<CallTreeNode<BaseCallStackElement>> =
    callTreeUIModel.uiVisibleCallTreeModel.getDataModelBaseChildren(parent).let {
      // Diff children are sorted by descending value, while other nodes keep the model's order.
      if (parent is DiffCallTreeNode) it.sortedWith(DiffChildrenByDescendingValue()) else it
    }
}
