/*
 * Defines a one-thread call tree, a richer model that adds look-ups and transformations, and two
 * implementations built on BaseRichCallTreeModel. RichCallTreeModelImpl wraps a plain tree and
 * answers per-call node look-ups from a horizontal map built lazily from that tree.
 * RichProxyCallTreeModelImpl wraps a proxy view and builds the same map lazily, but finds a call's
 * nodes by a pre-order walk of the view. It maps view nodes back to the nodes they wrap through
 * baseNode.
 */
package com.intellij.profiler.model

import com.intellij.profiler.api.BaseCallStackElement

/** A call tree of one thread. */
interface CallTree<Call : BaseCallStackElement> {
  val callTree: CallTreeNode<Call>
}

/** A call tree with the look-ups the views make: per-call merged trees, back traces, method lists, focus and exclusion. */
interface RichCallTreeModel<Call : BaseCallStackElement> : CallTree<Call> {
  fun isEmpty(): Boolean
  fun mergedBackTraceTree(call: Call): BackTracesCallTree<Call>?
  fun getAllUsages(call: Call): List<CallWithValue<Call>>?
  fun mergedCallTree(call: Call): MergedCallTree<Call>?
  fun calleesList(node: CallTreeNode<out Call>): CalleesListModel<Call, CalleesListItem<Call>>
  fun calleesList(call: Call): CalleesListModel<Call, CalleesListItem<Call>>
  fun allCalleesList(): CalleesListModel<Call, CalleesListItem<Call>>
  fun subTree(node: CallTreeNode<out Call>): RichCallTreeModel<Call>
  fun subTree(pathToNode: List<Call>): RichCallTreeModel<Call>?
  fun excludeSubTree(node: CallTreeNode<out Call>): RichCallTreeModel<Call>
  fun excludeSubTree(pathToNode: List<Call>): RichCallTreeModel<Call>?
  fun excludeCall(call: Call): RichCallTreeModel<Call>
  fun focusOnCall(call: Call): RichCallTreeModel<Call>?
  fun recursionCount(node: CallTreeNode<out Call>): Int
}

internal class RichCallTreeModelImpl<Call : BaseCallStackElement>(
  override val callTree: CallTreeNode<Call>
) : BaseRichCallTreeModel<Call>() {
  /**
   * Computed from callTree on first access, then reused by every later look-up.
   */
  override val innerMapStructures: InnerMapStructures<Call> by lazy { buildInnerMapStructures(callTree) }

  /**
   * The cast only narrows the list's type; a call with no entry in the map yields null.
   */
  @Suppress("UNCHECKED_CAST")
  override fun getCallNodes(call: Call): List<CallTreeNode<Call>>? =
    innerMapStructures.horizontalMap[call] as List<CallTreeNode<Call>>?

  override fun baseNode(node: CallTreeNode<out Call>): CallTreeNode<Call> = node
}

internal class RichProxyCallTreeModelImpl<Call : BaseCallStackElement>(
  override val callTree: ProxyCallTreeNode<Call>
) : BaseRichCallTreeModel<Call>() {
  override val innerMapStructures: InnerMapStructures<Call> by lazy { buildInnerMapStructures(callTree) }

  /** The nodes are looked up in the view, so excluded subtrees stay out. */
  override fun getCallNodes(call: Call): List<CallTreeNode<Call>>? =
    callTree.allNodesPreOrderDfsIterable().filter { it.data?.call == call }.toList().ifEmpty { null }

  /**
   * A proxy node gives the node it wraps; any other node is returned unchanged.
   */
  @Suppress("UNCHECKED_CAST")
  override fun baseNode(node: CallTreeNode<out Call>): CallTreeNode<Call> =
    (node as? ProxyCallTreeNode<Call>)?.baseNode ?: node
}
