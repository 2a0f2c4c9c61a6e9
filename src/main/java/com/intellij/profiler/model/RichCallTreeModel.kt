/*
 * Builds RichCallTreeModel instances from call trees and derives values and models from them.
 * buildInnerMapStructures walks a tree once in pre-order, indexing nodes by call and counting
 * repeats of each node's call below it. createRichCallTreeModel chooses the proxy or the plain
 * implementation by tree type. foldRecursionForNode turns the folded recursive tree of a node's
 * call into a new model. combineBackStacks sums back-stack values into one valued call.
 */
package com.intellij.profiler.model

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.diff.DiffCallWithValue
import com.intellij.profiler.ui.dropLastInplace
import com.intellij.util.SmartList
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap

internal fun <Call : BaseCallStackElement> combineBackStacks(call: Call, backStacks: List<BackStack<out Call, *>>): CallWithValue<Call> {
  // The first element alone picks diff or regular for the whole list; an empty list takes the
  // regular path and totals 0.
  if (backStacks.firstOrNull() is BackStack.Diff) {
    @Suppress("UNCHECKED_CAST")
    val diffBackStacks = backStacks.map { it as BackStack.Diff<Call> }
    val baselineValue = diffBackStacks.sumOf { it.baselineValue }
    val newValue = diffBackStacks.sumOf { it.newValue }
    return DiffCallWithValue(call, baselineValue, newValue)
  }

  @Suppress("UNCHECKED_CAST")
  val regularBackStacks = backStacks.map { it as BackStack.Regular<Call> }
  val total = regularBackStacks.sumOf { it.value }
  return CallWithValueImpl(call, total)
}

fun <Call : BaseCallStackElement> RichCallTreeModel<Call>.foldRecursionForNode(node: CallTreeNode<out Call>): FoldedRecursionModel<Call>? {
  val recursionCount = recursionCount(node)
  // A count of zero yields no folded model; otherwise the folded tree of the node's call becomes a
  // new model paired with the count.
  return if (recursionCount == 0) {
    null
  }
  else {
    val call = node.data!!.call
    @Suppress("UNCHECKED_CAST")
    val foldedTree = (mergedCallTree(call) as MergedCallTree.Recursive<Call>).folded
    val model = createRichCallTreeModel(foldedTree)
    FoldedRecursionModel(recursionCount, model)
  }
}

internal fun <Call : BaseCallStackElement> buildInnerMapStructures(callTree: CallTreeNode<out Call>): InnerMapStructures<Call> {
  // proxy trees are indexed by their underlying base nodes
  val nodeExtractor: (CallTreeNode<out Call>) -> CallTreeNode<out Call> =
    if (callTree is ProxyCallTreeNode<*>) {
      { node -> (node as ProxyCallTreeNode<*>).baseNode as CallTreeNode<out Call> }
    }
    else {
      { node -> node }
    }

  val horizontalMap = HashMap<Call, SmartList<CallTreeNode<out Call>>>()
  val recursionCountMap = Object2IntOpenHashMap<CallTreeNode<out Call>>()

  val stack = mutableListOf<CallTreeNode<out Call>>()
  val call2nodesForStack = mutableMapOf<Call, HashSet<CallTreeNode<out Call>>>()
  // Pre-order order lets the stack hold exactly the current root-to-node path; nodes without data
  // are skipped.
  for (maybeProxyNode in callTree.allNodesPreOrderDfsIterable().filter { it.data != null }) {
    val node = nodeExtractor(maybeProxyNode)
    val call = node.data!!.call
    horizontalMap.getOrPut(call) { SmartList() }.add(node)

    // A node no deeper than the top means the walk has left that subtree. With stack depths 1,2,3
    // and a new node at depth 2, normalizedDepth is 1 and the depth-2 and depth-3 entries are
    // popped, also from call2nodesForStack, leaving only ancestors.
    if (stack.isNotEmpty() && node.depth <= stack.last().depth) {
      val normalizedDepth = node.depth - stack.first().depth
      val toRemove = stack.subList(normalizedDepth, stack.size)
      toRemove.forEach { call2nodesForStack[it.data!!.call]!!.remove(it) }
      stack.dropLastInplace(toRemove.size)
    }

    // Each ancestor on the path with the same call gains one. For path a→b→a→a, the first a ends
    // at 2 and the second a at 1.
    call2nodesForStack[call]?.forEach { recursionCountMap.addTo(it, 1) }

    stack.add(node)
    call2nodesForStack.getOrPut(call) { HashSet() }.add(node)
  }

  // The lists are complete here, so spare capacity is dropped.
  horizontalMap.values.forEach { it.trimToSize() }

  return InnerMapStructures(horizontalMap, recursionCountMap)
}

fun <Call : BaseCallStackElement> createRichCallTreeModel(callTree: CallTreeNode<out Call>): RichCallTreeModel<Call> {
  return if (callTree is ProxyCallTreeNode<*>) {
    @Suppress("UNCHECKED_CAST")
    RichProxyCallTreeModelImpl(callTree as ProxyCallTreeNode<Call>)
  }
  else {
    RichCallTreeModelImpl(callTree)
  }
}
