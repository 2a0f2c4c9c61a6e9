/*
 * Answers queries on a profiler call tree: merged call trees, merged back-trace trees, callee
 * lists, usage lists and derived views that focus on or exclude parts of the tree. Subclasses
 * supply the node lookup for a call, the mapping to base nodes and the inner maps. For a recursive
 * call, the outermost occurrences ("roots") are found first. Back traces then subtract each nested
 * occurrence's value from its same-call ancestors. Merged trees instead copy the roots into
 * mutable trees and cut nested same-call subtrees out as extra fragments. Values are either single
 * regular values or baseline/new diff pairs, chosen through produceDiffDependentValue.
 */
package com.intellij.profiler.model

import com.intellij.openapi.progress.ProgressManager
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.diff.DiffCallWithValue
import com.intellij.profiler.model.diff.produceDiffDependentValue
import com.intellij.util.SmartList

abstract class BaseRichCallTreeModel<Call : BaseCallStackElement> : RichCallTreeModel<Call> {
  /**
   * The model is empty only when the root has neither data nor children.
   */
  override fun isEmpty(): Boolean =
    callTree.data == null && callTree.children.isEmpty()

  /**
   * Recomputed on every access: a regular tree gets the Regular builder and a diff tree the Diff
   * builder; in the third case the choice follows baseNode, with DiffForProxy for a diff base.
   */
  private val calleesListModelBuilder: CalleesListModelBuilder<Call, CallTreeNode<Call>, CalleesListItem<Call>>
    get() = callTree.produceDiffDependentValue(
      { CalleesListModelBuilder.Regular() },
      { CalleesListModelBuilder.Diff() },
      {
        baseNode.produceDiffDependentValue(
          { CalleesListModelBuilder.Regular() },
          { CalleesListModelBuilder.DiffForProxy() },
        )
      }
    ) as CalleesListModelBuilder<Call, CallTreeNode<Call>, CalleesListItem<Call>>

  /**
   * Editable copy of a call tree node; data, depth and parent can change, so subtrees can be cut
   * out with totals kept consistent.
   */
  internal class MutableNode<Call : BaseCallStackElement>(
    data: CallWithValue<Call>?,
    depth: Int,
    override val children: SmartList<MutableNode<Call>>,
    override var parent: MutableNode<Call>?
  ) : CallTreeNode<Call> {
    override var data: CallWithValue<Call>? = data
    override var depth: Int = depth

    // The child must have data and be a direct child. Its value is subtracted from this node and
    // every ancestor: with parent 10, child 4 and grandparent 20, the parent becomes 6 and the
    // grandparent 16.
    fun cutChild(child: MutableNode<Call>) {
      require(child.data != null && child in children)

      child.parent = null
      // Depth -1 marks the child as a detached fragment root.
      child.depth = -1
      children.remove(child)

      subtractValue(child)
      for (parent in parentsIterable().iterator()) {
        parent.subtractValue(child)
      }
    }

    private fun subtractValue(child: MutableNode<Call>) {
      val value = TreeValuesCollector.fromNode(child)
      // A node without data stays as it is; otherwise a new value object is built for the same
      // call.
      data = data?.let { value.subtractFrom(it).createCall(it.call) }
    }
  }

  /**
   * Value arithmetic for regular or diff values; both operands must be the same kind, or require
   * and the diff branch throw.
   */
  private sealed interface TreeValuesCollector {
    fun subtract(other: TreeValuesCollector): TreeValuesCollector

    fun subtractFrom(node: TreeNode<out CallWithValue<*>>): TreeValuesCollector {
      val value = node.data
      require(value != null)
      return subtractFrom(value)
    }

    fun subtractFrom(call: CallWithValue<*>): TreeValuesCollector

    fun <Call : BaseCallStackElement> createBackStack(node: CallTreeNode<out Call>): BackStack<Call, *>

    fun <Call : BaseCallStackElement> createCall(call: Call): CallWithValue<Call>

    @JvmInline
    value class RegularValue(val value: Long) : TreeValuesCollector {
      // Computes this minus other, whereas subtractFrom computes the call's value minus this.
      override fun subtract(other: TreeValuesCollector): TreeValuesCollector {
        require(other is RegularValue)
        return RegularValue(value - other.value)
      }

      override fun subtractFrom(call: CallWithValue<*>): TreeValuesCollector {
        // E.g. a call value of 10 with this value 3 gives 7.
        return RegularValue(call.value - value)
      }

      override fun <Call : BaseCallStackElement> createBackStack(node: CallTreeNode<out Call>): BackStack<Call, *> {
        return BackStack.Regular(node, value)
      }

      override fun <Call : BaseCallStackElement> createCall(call: Call): CallWithValue<Call> {
        return CallWithValueImpl(call, value = value)
      }
    }

    class DiffValue(val baselineValue: Long, val newValue: Long) : TreeValuesCollector {
      override fun subtract(other: TreeValuesCollector): TreeValuesCollector {
        require(other is DiffValue)
        return DiffValue(baselineValue - other.baselineValue, newValue - other.newValue)
      }

      override fun subtractFrom(call: CallWithValue<*>): TreeValuesCollector {
        // A non-diff call is rejected with IllegalArgumentException.
        return call.produceDiffDependentValue(
          { throw IllegalArgumentException("Unexpected type of call: $call") },
          { baseline, new -> DiffValue(baseline - baselineValue, new - newValue) }
        )
      }

      override fun <Call : BaseCallStackElement> createBackStack(node: CallTreeNode<out Call>): BackStack<Call, *> {
        return BackStack.Diff(node, baselineValue, newValue)
      }

      override fun <Call : BaseCallStackElement> createCall(call: Call): CallWithValue<Call> {
        return DiffCallWithValue(call, baselineValue, newValue)
      }
    }

    companion object {
      /**
       * The node must have data, or the !! throws.
       */
      fun <Call : BaseCallStackElement> fromNode(node: TreeNode<out CallWithValue<out Call>>): TreeValuesCollector {
        return fromCall(node.data!!)
      }

      fun <Call : BaseCallStackElement> fromCall(call: CallWithValue<out Call>): TreeValuesCollector {
        return call.produceDiffDependentValue(
          { RegularValue(it) },
          { baselineValue, newValue -> DiffValue(baselineValue, newValue) }
        )
      }
    }
  }

  /**
   * Roots for which BackStack.from returns null are skipped; the rest are combined into one root
   * value at depth 0.
   */
  private fun <T : BaseCallStackElement> backTracesFromRoots(call: T, roots: List<CallTreeNode<out T>>): LazyBackTraceTreeNode<T, *> {
    val backStacks = roots.mapNotNull { BackStack.from(it) }
    val root = combineBackStacks(call, backStacks)
    return LazyBackTraceTreeNode(root, 0, backStacks)
  }

  /**
   * Returns null for an unknown call. If every node is a root, no occurrence is nested in another,
   * so the tree is not recursive.
   */
  override fun mergedBackTraceTree(call: Call): BackTracesCallTree<Call>? {
    val nodes = getCallNodes(call) ?: return null
    val roots = findRoots(nodes)
    if (roots.size == nodes.size) {
      // No recursion
      return BackTracesCallTree.NotRecursive(backTracesFromRoots(call, roots))
    }

    // Values of the call's nodes without their nested nodes of the same call, keyed by base node;
    // deeper nodes go first so that their values are already subtracted from their ancestors
    val heads = mutableMapOf<CallTreeNode<Call>, TreeValuesCollector>()
    // Deepest first, so a head already holds its reduced value before it is subtracted upward.
    // Trace for chain A(10) > A(6) > A(2): A(2) sets A(6)=4 and A(10)=8; A(6) then reduces A(10)
    // to 4. The heads are 2, 4 and 4, which sum to 10.
    for (node in nodes.sortedByDescending { it.depth }) {
      val baseNode = baseNode(node)
      // If a deeper node already stored this head, that reduced value is used instead of the
      // node's full value.
      val myValue = heads.getOrPut(baseNode) { TreeValuesCollector.fromNode(node) }
      for (parent in node.parentsIterable().filter { it.data?.call == node.data!!.call }) {
        val baseParent = baseNode(parent)
        if (baseParent in heads) {
          heads[baseParent] = heads[baseParent]!!.subtract(myValue)
        }
        else {
          val (head, value) = baseParent to myValue.subtractFrom(parent)
          heads[head] = value
        }
      }
    }

    // Each head value becomes a back stack starting at the head's parent; heads without a parent
    // contribute nothing.
    val backStacks = heads.entries.mapNotNull { (node, value) -> node.parent?.let { parent -> value.createBackStack(parent) } }
    val root = combineBackStacks(call, backStacks)
    // Checks, when assertions are enabled, that the combined total equals the sum of the roots'
    // values, per side for diffs.
    if (root is DiffCallWithValue) {
      val rootValues = roots.map { it.data!! }
      val rootsBaselineValue = rootValues.sumOf { it.produceDiffDependentValue({ it }, { baselineValue, _ -> baselineValue }) }
      val rootsNewValue = rootValues.sumOf { it.produceDiffDependentValue({ it }, { _, newValue -> newValue }) }
      assert(root.baselineValue == rootsBaselineValue)
      assert(root.newValue == rootsNewValue)
    }
    else {
      assert(root.value == roots.sumOf { it.data!!.value })
    }
    return BackTracesCallTree.Recursive(backTracesFromRoots(call, roots), LazyBackTraceTreeNode(root, 0, backStacks))
  }

  override fun getAllUsages(call: Call): List<CallWithValue<Call>>? {
    // requireNoNulls throws if any node lacks data.
    return getCallNodes(call)?.map { it.data }?.requireNoNulls()
  }

  override fun mergedCallTree(call: Call): MergedCallTree<Call>? {
    val nodes = getCallNodes(call) ?: return null
    val roots = findRoots(nodes)
    if (roots.size == nodes.size) {
      // No recursion
      return MergedCallTree.NotRecursive(LazyMergedCallTreeNode(null, nodes))
    }

    // Roots are copied into mutable nodes so that cutting leaves the original tree untouched.
    val foldedRoots: MutableList<MutableNode<Call>> = roots
      .map { transformTree(toMutableNodeTransformer, it) }
      .toMutableList()

    /*
     Traverse the fragments and cut the sub-trees of the fragment's call out of them as new fragments.
     The list grows while being traversed, so it is walked by index.
     */
    var index = 0
    // The list grows as subtrees are cut; a nested occurrence appended here is itself processed
    // later and may yield further fragments.
    while (index < foldedRoots.size) {
      val fragmentToProcess = foldedRoots[index++]

      for (node in fragmentToProcess.allNodesIterable()) {
        // Lets a long traversal stop when the user cancels the progress.
        ProgressManager.checkCanceled()
        // Matches against the fragment's own call, so only nested occurrences of the fragment's
        // call are split off.
        val childToCut = node.children.find { it.data?.call == fragmentToProcess.data?.call } ?: continue
        node.cutChild(childToCut)
        foldedRoots += childToCut
      }
    }

    // The last argument is the number of nested occurrences, that is, nodes that are not roots.
    return MergedCallTree.Recursive(LazyMergedCallTreeNode(null, roots), LazyMergedCallTreeNode(null, foldedRoots), nodes.size - roots.size)
  }

  override fun calleesList(node: CallTreeNode<out Call>): CalleesListModel<Call, CalleesListItem<Call>> {
    assertNodeIsPartOfOurTree(node)

    return calleesListModelBuilder.calleesList(node)
  }

  override fun calleesList(call: Call): CalleesListModel<Call, CalleesListItem<Call>> {
    // Throws for a call with no nodes; a single root takes the per-node path, and several roots
    // are merged by the builder.
    val callNodes = getCallNodes(call)!!
    val roots = findRoots(callNodes)
    if (roots.size == 1) {
      return calleesList(roots.first())
    }
    return calleesListModelBuilder.calleesList(roots)
  }

  override fun allCalleesList(): CalleesListModel<Call, CalleesListItem<Call>> =
    calleesListModelBuilder.calleesList(callTree, skipRoot = true)

  override fun subTree(node: CallTreeNode<out Call>): RichCallTreeModel<Call> {
    assertNodeIsPartOfOurTree(node)

    // The new model wraps a proxy over this tree rooted at the node.
    return createRichCallTreeModel(CommonTransformationsProxyCallTreeNode.subTree(callTree, node))
  }

  override fun subTree(pathToNode: List<Call>): RichCallTreeModel<Call>? {
    // Returns null when no node matches the path of calls.
    val node = callTree.nodeByTreePath(pathToNode) { it.call } ?: return null
    return createRichCallTreeModel(CommonTransformationsProxyCallTreeNode.subTree(callTree, node))
  }

  override fun excludeSubTree(node: CallTreeNode<out Call>): RichCallTreeModel<Call> {
    assertNodeIsPartOfOurTree(node)

    return createRichCallTreeModel(CommonTransformationsProxyCallTreeNode.excludeSubTree(callTree, node))
  }

  override fun excludeSubTree(pathToNode: List<Call>): RichCallTreeModel<Call>? {
    val node = callTree.nodeByTreePath(pathToNode) { it.call } ?: return null
    return createRichCallTreeModel(CommonTransformationsProxyCallTreeNode.excludeSubTree(callTree, node))
  }

  override fun excludeCall(call: Call): RichCallTreeModel<Call> {
    // The proxy removes every occurrence of the call from the view.
    return createRichCallTreeModel(CommonTransformationsProxyCallTreeNode.excludeCall(callTree, call))
  }

  override fun focusOnCall(call: Call): RichCallTreeModel<Call>? {
    // Returns null for a call that has no nodes.
    getCallNodes(call) ?: return null

    return createRichCallTreeModel(CommonTransformationsProxyCallTreeNode.focusOnCall(callTree, call))
  }

  protected abstract val innerMapStructures: InnerMapStructures<Call>

  override fun recursionCount(node: CallTreeNode<out Call>): Int =
    innerMapStructures.recursionCountMap.getInt(baseNode(node))

  /**
   * Returns the nodes of [call] in [callTree], or null if they can't be found.
   */
  protected abstract fun getCallNodes(call: Call): List<CallTreeNode<Call>>?

  /**
   * Returns the original node that [node] is based on; base nodes are the keys of [innerMapStructures]
   * and identify the tree a node belongs to.
   */
  protected abstract fun baseNode(node: CallTreeNode<out Call>): CallTreeNode<Call>

  private fun assertNodeIsPartOfOurTree(node: CallTreeNode<out Call>) {
    // Identity of the base node of the node's tree root must match that of callTree's.
    require(baseNode(node.rootNodeOfThisTree()) === baseNode(callTree)) {
      "`$node` is not a part of a `$callTree` tree"
    }
  }

  private fun findRoots(nodes: List<CallTreeNode<Call>>): List<CallTreeNode<Call>> {
    // All nodes must belong to one call; an empty list is allowed and yields no roots.
    require(nodes.isEmpty() || nodes.all { it.data?.call == nodes.first().data?.call })

    // A root is a node with no ancestor of the same call.
    return nodes.filter { node ->
      node.parentsIterable().none {
        it.data?.call == node.data?.call
      }
    }
  }

  /**
   * Copies a tree into MutableNode instances and points each child's parent at the new node, since
   * the children are passed in already built.
   */
  private val toMutableNodeTransformer = object : AbstractTreeNodeTransformer<CallTreeNode<Call>, MutableNode<Call>>() {
    override fun createNode(
      node: CallTreeNode<Call>,
      transformedParent: MutableNode<Call>?,
      transformedChildren: List<MutableNode<Call>>,
    ): MutableNode<Call> =
      MutableNode(node.data, node.depth, transformedChildren.toCollection(SmartList()), transformedParent)
        .also { mapped -> mapped.children.forEach { it.parent = mapped } }
  }
}
