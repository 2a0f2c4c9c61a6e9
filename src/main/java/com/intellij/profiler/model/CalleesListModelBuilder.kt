/*
 * Sums callee values over one or more call subtrees. Each root is walked depth first in pre-order,
 * while a (depth, call) stack mirrors the current path and a counter map tracks how often each
 * call occurs on it. acceptNode receives every node with data, along with whether it is the
 * outermost occurrence of its call on that path, and createModel turns the subclass's maps into
 * the model. The maps are never cleared, so repeated calleesList calls accumulate.
 */
package com.intellij.profiler.model

import com.intellij.openapi.progress.ProgressManager
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.diff.DiffCallTreeNode
import com.intellij.profiler.ui.dropLastInplace

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap

sealed class CalleesListModelBuilder<Call : BaseCallStackElement, Node : CallTreeNode<Call>, Item : CalleesListItem<Call>> {

  fun calleesList(node: Node, skipRoot: Boolean = false): CalleesListModel<Call, Item> {
    return calleesList(listOf(node), skipRoot)
  }

  fun calleesList(roots: List<Node>, skipRoot: Boolean = false): CalleesListModel<Call, Item> {
    roots.forEach { collectCallees(it, skipRoot) }
    return createModel()
  }

  protected abstract fun acceptNode(node: Node, firstVisit: Boolean)

  protected abstract fun createModel(): CalleesListModel<Call, Item>

  private fun collectCallees(node: Node, skipRoot: Boolean) {
    val stack = mutableListOf<Pair<Int, Call?>>()
    // counts how many times each call occurs on the current path
    val visitedParents = Object2LongOpenHashMap<Call>()
    for (node in node.allNodesPreOrderDfsIterable().skip(if (skipRoot) 1 else 0)) {
      ProgressManager.checkCanceled()
      if (stack.isNotEmpty()) {
        // A node no deeper than the stack top is not its child, so entries from its depth upward
        // are popped. For example, depths 2, 3, 4 and a node at depth 3 give index 1, which drops
        // depths 3 and 4.
        if (node.depth <= stack.last().first) {
          val index = node.depth - stack.first().first
          val toRemove = stack.subList(index, stack.size)
          toRemove.asSequence()
            .map { it.second }
            .filter { it != null }
            .forEach { call ->
              if (visitedParents.getLong(call) == 1L) {
                visitedParents.removeLong(call)
              }
              else {
                visitedParents.addTo(call, -1L)
              }
            }
          stack.dropLastInplace(toRemove.size)
        }
      }
      // Null calls are pushed too, so stack positions stay aligned with depths.
      stack += node.depth to (node.data as CallWithValue<Call>?)?.call
      val data = node.data as CallWithValue<Call>? ?: continue
      visitedParents.addTo(data.call, 1L)
      // A count of 1 means no ancestor on the path has this call.
      acceptNode(node, visitedParents.getLong(data.call) == 1L)
    }
  }

  class Regular<Call : BaseCallStackElement> : CalleesListModelBuilder<Call, CallTreeNode<Call>, CalleesListItem.Regular<Call>>() {

    private val totalValues = Object2LongOpenHashMap<Call>()
    private val ownValues = Object2LongOpenHashMap<Call>()

    override fun acceptNode(node: CallTreeNode<Call>, firstVisit: Boolean) {
      val data = node.data ?: return
      // Total is taken only at the outermost occurrence, so recursion is not counted twice.
      if (firstVisit) totalValues.addTo(data.call, data.value)
      // Own value is the node's value minus its children's values, with children that have no data
      // counting as zero. For example, 10 with children of 3 and 4 gives 3.
      val ownValue = data.value - node.children.asSequence().map { it.data?.value ?: 0L }.sum()
      ownValues.addTo(data.call, ownValue)
    }

    override fun createModel(): CalleesListModel<Call, CalleesListItem.Regular<Call>> {
      require(totalValues.size == ownValues.size)
      val items = totalValues.object2LongEntrySet().map { CalleesListItem.Regular(it.key, it.longValue, ownValues.getLong(it.key)) }
      return CalleesListModel.Regular(items)
    }
  }

  class Diff : CalleesListModelBuilder<BaseCallStackElement, DiffCallTreeNode<BaseCallStackElement>, CalleesListItem.Diff<BaseCallStackElement>>() {

    private val oldValues = Object2LongOpenHashMap<BaseCallStackElement>()
    private val newValues = Object2LongOpenHashMap<BaseCallStackElement>()

    override fun acceptNode(node: DiffCallTreeNode<BaseCallStackElement>, firstVisit: Boolean) {
      // Only the outermost occurrence of a call on a path adds its baseline and new values.
      if (!firstVisit) return
      val data = node.data ?: return
      acceptCall(data.call, data.baselineValue, data.newValue)
    }

    /**
     * Adds values directly, which lets DiffForProxy feed calls without a DiffCallTreeNode.
     */
    internal fun acceptCall(call: BaseCallStackElement, baselineValue: Long, newValue: Long) {
      oldValues.addTo(call, baselineValue)
      newValues.addTo(call, newValue)
    }

    override fun createModel(): CalleesListModel<BaseCallStackElement, CalleesListItem.Diff<BaseCallStackElement>> {
      require(oldValues.size == newValues.size)
      val items = oldValues.object2LongEntrySet().map { CalleesListItem.Diff(it.key, it.longValue, newValues.getLong(it.key)) }
      return CalleesListModel.Diff(items)
    }
  }

  class DiffForProxy :
    CalleesListModelBuilder<BaseCallStackElement, CommonTransformationsProxyCallTreeNode<BaseCallStackElement>, CalleesListItem.Diff<BaseCallStackElement>>() {
    private val backedBuilder: CalleesListModelBuilder<BaseCallStackElement, DiffCallTreeNode<BaseCallStackElement>, CalleesListItem.Diff<BaseCallStackElement>> = Diff()

    override fun acceptNode(node: CommonTransformationsProxyCallTreeNode<BaseCallStackElement>, firstVisit: Boolean) {
      if (!firstVisit) return
      val data = node.data ?: return
      val wrappedValue = node.wrappedValue
      // Throws IllegalArgumentException unless the proxy wraps a diff value. The check also
      // smart-casts it, so the fields used below are reachable.
      require(wrappedValue is ValueType.Diff)
      (backedBuilder as Diff).acceptCall(data.call, wrappedValue.baselineValue, wrappedValue.newValue)
    }

    override fun createModel(): CalleesListModel<BaseCallStackElement, CalleesListItem.Diff<BaseCallStackElement>> {
      return backedBuilder.createModel()
    }
  }
}
