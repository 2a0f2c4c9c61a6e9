/*
 * Holds one call tree per thread in a mutable map and offers in-place rewrites of it: renaming
 * threads, and transforming elements with siblings that have equal calls merged afterwards.
 * buildCallTree adds a merged all-threads tree when the keys allow it. It then lets the groupers
 * fold subtrees into groups, compacts every node and returns the same map, so any later rewrite
 * sees the grouped trees. getAllStacks turns the per-thread trees back into stacks, each weighted
 * by its node's own value.
 */
package com.intellij.profiler

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.SamplesCountMetric
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.AllThreadsMerged
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.CallWithValue
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.model.Transformation
import com.intellij.profiler.model.TreeTransformer
import com.intellij.profiler.model.allNodesIterable
import com.intellij.profiler.model.noThreadInfoInThreadList
import com.intellij.profiler.model.parentsIterable
import com.intellij.profiler.model.transformTree
import com.intellij.profiler.ui.grouping.FoldingNodesGroup
import com.intellij.profiler.ui.grouping.ProfilerNodesGrouper
import com.intellij.util.containers.JBIterable
import com.intellij.util.containers.JBTreeTraverser
import com.intellij.util.containers.TreeTraversal

abstract class BaseCallTreeBuilder<ElementType : BaseCallStackElement>(
  protected val groupers: List<ProfilerNodesGrouper> = emptyList()
) : CallTreeBuilder<ElementType> {

  /**
   * Each value is a root with no parent and null data; buildCallTree and mergeChildren require
   * this.
   */
  protected val forest: MutableMap<ThreadInfo, MainCallTreeNode<ElementType>> = HashMap()

  override val isEmpty
    get() = forest.isEmpty()

  override var metric: ValueMetric = SamplesCountMetric

  fun renameThreads(nameMapFunc: (ThreadInfo) -> ThreadInfo) {
    // The merged key keeps its name, so nameMapFunc is applied only to real threads.
    val newNames = forest.keys.associateWith { if (it is AllThreadsMerged) it else nameMapFunc(it) }
    // Two old threads mapped to equal names would make associate keep just the last tree. For
    // example, A and B both mapped to X give a set of size 1 against a list of size 2, which is
    // rejected.
    require(newNames.values.toSet().size == newNames.values.size) { "Multiple old threads mapped to single new thread." }
    // The new entries are built before clearing, so the map is not modified while it is iterated.
    val tmp = forest.entries.associate { (oldName, tree) -> newNames.getValue(oldName) to tree }
    forest.clear()
    forest.putAll(tmp)
  }

  fun mapTreeElements(mapFunc: (ElementType) -> ElementType) = transformTreeElements { Transformation.Single(mapFunc(it)) }

  fun transformTreeElements(transformer: (ElementType) -> Transformation<ElementType>) {
    // A transformation can give siblings equal calls, for example two frames mapped to one
    // element, so mergeChildren coalesces them again.
    val tmp = forest.mapValues { (_, tree) -> mergeChildren(transformTree(createTransformer(transformer), tree)) }
    forest.clear()
    forest.putAll(tmp)
  }

  override fun buildCallTree(): Map<ThreadInfo, CallTreeNode<ElementType>> {
    if (forest.isEmpty()) {
      return emptyMap()
    }
    if (!noThreadInfoInThreadList(forest.keys)) {
      require(AllThreadsMerged !in forest.keys)
      val forestRoots = forest.values
      require(forestRoots.all { it.parent == null && it.data == null })
      // A temporary root adopts every thread root. Their parent links are reset next, because
      // those same nodes stay in the map as separate roots.
      val mergedRoot = MainCallTreeNode.root<ElementType>().apply { addChildren(forestRoots) }
      forestRoots.forEach { it.parent = null }
      // Every thread root has a null call, so mergeChildren folds them all into one child whose
      // value is their sum; single() relies on that.
      forest[AllThreadsMerged] = mergedRoot.let(::mergeChildren).children.single().also { it.parent = null }
    }
    forest.values.forEach {
      groupTree(it)
      // Compaction runs after grouping, so nodes that grouping replaced are included.
      it.allNodesIterable().forEach { node -> node.compactChildren() }
    }
    return forest
  }

  private fun groupTree(root: MainCallTreeNode<ElementType>) {
    // LinkedHashMap keeps groupers in the order they first produced a group, and postprocessGroups
    // runs in that order.
    val groupsWithGroupers = LinkedHashMap<ProfilerNodesGrouper, MutableList<FoldingNodesGroup<ElementType>>>()
    // the traversal is lazy; counting walks the whole tree so that every group gets created
    JBTreeTraverser.from<MainCallTreeNode<ElementType>> { groupTreeChildren(it, groupsWithGroupers) }
      .withRoot(root)
      .traverse(TreeTraversal.PRE_ORDER_DFS)
      .count()
    for ((grouper, groups) in groupsWithGroupers) {
      grouper.postprocessGroups(groups)
    }
  }

  /**
   * The first grouper in list order that yields a valid group wins; later groupers are not tried
   * for that node.
   */
  private fun tryCreateGroup(node: MainCallTreeNode<ElementType>): Pair<ProfilerNodesGrouper, FoldingNodesGroup<ElementType>>? {
    for (grouper in groupers) {
      if (grouper.isApplicable(node)) {
        val group = grouper.groupWithRootNode(node)
        if (group != null && ProfilerNodesGrouper.validateGroup(group)) {
          return Pair(grouper, group)
        }
      }
    }
    return null
  }

  /**
   * The group takes the node's place under its parent, and the node's children now point to the
   * group as parent.
   */
  private fun <T : BaseCallStackElement> replaceWith(node: MainCallTreeNode<T>, other: MainCallTreeNode<T>) {
    val groupParent = node.parent
    if (groupParent != null) {
      groupParent.replaceChild(node, other)
    }
    other.parent = node.parent
    for (child in node.children) {
      child.parent = other
    }
  }

  private fun <T : BaseCallStackElement> ownValue(node: MainCallTreeNode<T>): Long {
    // The value not passed on to children. For example, a node of 10 with children of 3 and 4 owns
    // 3.
    return node.value - node.children.sumOf { it.value }
  }

  /**
   * Rebuilds the tree with new nodes using an explicit stack instead of recursion. Children with
   * equal calls merge into one node with summed value: A(2), A(3), B(1) become A(5), B(1). Their
   * grandchildren are pooled and merged the same way.
   */
  private fun <T : BaseCallStackElement> mergeChildren(node: MainCallTreeNode<T>): MainCallTreeNode<T> {
    data class StackFrame(
      val node: MainCallTreeNode<T>,
      var nextGroupedChild: Int,
      val groupedOriginal: List<List<MainCallTreeNode<T>>>
    )

    require(node.parent == null && node.data == null)
    val newRoot: MainCallTreeNode<T> = MainCallTreeNode(node.callOrNull, node.value, node.depth)
    val groupedChildren = node.children.groupBy { it.callOrNull }.values.toList()
    val stack = mutableListOf(StackFrame(newRoot, 0, groupedChildren))
    while (stack.isNotEmpty()) {
      val top = stack.last()
      // Every group of this frame is done, so its children are compacted and the frame is popped.
      if (top.nextGroupedChild > top.groupedOriginal.lastIndex) {
        top.node.compactChildren()
        stack.removeAt(stack.lastIndex)
        continue
      }
      val group = top.groupedOriginal[top.nextGroupedChild++]
      val child = MainCallTreeNode<T>(group.first().callOrNull, group.sumOf { it.value }, group.first().depth)
      val groupedGrandChildren = group.flatMap { it.children }.groupBy { it.callOrNull }.values.toList()
      stack.add(StackFrame(child, 0, groupedGrandChildren))
      // The child is attached now, and its own children are filled in when its frame reaches the
      // top.
      top.node.addChild(child)
    }
    return newRoot
  }

  private fun <T : BaseCallStackElement, R : BaseCallStackElement> createTransformer(transformer: (T) -> Transformation<R>):
    TreeTransformer<CallWithValue<T>, MainCallTreeNode<T>, CallWithValue<R>, MainCallTreeNode<R>>
    = CallMappingTransformer(transformer)

  /**
   * The merged tree is left out so samples are not counted twice.
   */
  override fun getAllStacks(): Iterable<Stack<ElementType>> =
    JBIterable.from(forest.filterKeys { it != AllThreadsMerged }.entries)
      .flatMap(::getAllStacksOf)

  private fun groupTreeChildren(
    node: MainCallTreeNode<ElementType>,
    groupsWithGroupers: MutableMap<ProfilerNodesGrouper, MutableList<FoldingNodesGroup<ElementType>>>
  ): Iterable<MainCallTreeNode<ElementType>> {
    // Without a group, traversal descends into the plain children. With one, it continues below
    // the group end and skips the folded interior.
    val (grouper, group) = tryCreateGroup(node) ?: return node.children
    replaceWith(node, group)
    groupsWithGroupers.computeIfAbsent(grouper) { ArrayList() }.add(group)
    return group.groupEnd.flatMap { it.children }
  }

  private fun getAllStacksOf(entry: Map.Entry<ThreadInfo, MainCallTreeNode<ElementType>>): Iterable<Stack<ElementType>> {
    val (thread, tree) = entry
    // Only nodes with a positive own value yield a stack, weighted by that value.
    return tree.allNodesIterable()
      .map { node -> Pair(node, ownValue(node)) }
      .filter { (_, ownValue) -> ownValue > 0 }
      .map { nodeWithOwnValue -> nodeWithOwnValue.stackOf(thread) }
  }

  private fun Pair<MainCallTreeNode<ElementType>, Long>.stackOf(thread: ThreadInfo): Stack<ElementType> {
    val (tree, ownValue) = this
    // The path is the ancestors' calls followed by the node's own call. Null calls, such as the
    // root's, are dropped.
    return tree.parentsIterable()
      .map { it.callOrNull }
      .reversed()
      .plus(tree.callOrNull)
      .filterNotNull()
      .let { Stack(thread, it, ownValue) }
  }
}
