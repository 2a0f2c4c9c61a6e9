/*
 * Holds the flame graph nodes of a call tree with foldable groups: one array of nodes that are
 * always drawn, plus a map from each unfolded group to the nodes it expands into. Depth, search
 * and iteration cover both stores. Toggling a fold rebuilds the whole graph from the model root,
 * writes it into this same array and map, and then drops the groups that are now folded.
 */
package com.intellij.profiler.ui.grouping

import com.intellij.openapi.progress.checkCanceled
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.ui.flamegraph.CallUsageNodeFlameGraphModel
import com.intellij.profiler.ui.flamegraph.FlameGraphModel
import com.intellij.profiler.ui.flamegraph.FlameGraphNode
import com.intellij.profiler.ui.flamegraph.FlameGraphNodes
import com.intellij.profiler.ui.flamegraph.GroupRootFlameGraphNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

class FoldableFlameGraphNodes<Call : BaseCallStackElement>(
  alwaysVisible: Array<FlameGraphNode<CallTreeNode<Call>>>,
  override val visibleUnfolded: MutableMap<CallTreeNode<Call>, Array<FlameGraphNode<CallTreeNode<Call>>>>
) : FlameGraphNodes<CallTreeNode<Call>>(alwaysVisible) {

  /**
   * Takes the deepest node across both stores, and gives 0 when both are empty.
   */
  override val maxDepth: Int
    get() = max(alwaysVisible.maxOfOrNull { it.depth } ?: 0, visibleUnfolded.values.asSequence().maxOfOrNull { it.maxOfOrNull { it.depth } ?: 0 } ?: 0)

  /**
   * Counts only the always-visible nodes, with a group root counting as its group's size: two
   * plain nodes and the root of a 5-node group give 7.
   */
  override val totalSize: Int
    get() = alwaysVisible.fold(0) { acc: Int, node: FlameGraphNode<CallTreeNode<Call>> -> acc + (if (node is GroupRootFlameGraphNode) node.group.size else 1) }

  override fun find(predicate: (FlameGraphNode<CallTreeNode<Call>>) -> Boolean): FlameGraphNode<CallTreeNode<Call>>? =
    alwaysVisible.firstOrNull(predicate) ?: visibleUnfolded.values.asSequence().mapNotNull { it.firstOrNull(predicate) }.firstOrNull()

  /**
   * Visits the always-visible nodes first, then each unfolded array in the map's iteration order.
   */
  override fun forEach(consumer: (FlameGraphNode<CallTreeNode<Call>>) -> Unit) {
    alwaysVisible.forEach(consumer)
    visibleUnfolded.values.forEach { it.forEach(consumer) }
  }

  override fun isEmpty(): Boolean = alwaysVisible.isEmpty() && visibleUnfolded.isEmpty()

  override suspend fun toggleFold(model: FlameGraphModel<CallTreeNode<Call>>, nodes: List<FlameGraphNode<CallTreeNode<Call>>>) {
    withContext(Dispatchers.Default) {
      updateWholeFlameGraph(model)
      nodes
        .filterIsInstance<GroupRootFlameGraphNode<CallTreeNode<Call>>>()
        .forEach {
          when {
            // The rebuild overwrites only the groups it finds unfolded, so a group folded now keeps
            // its earlier array until it is dropped here.
            it.group.isFolded -> visibleUnfolded.remove(it.group as CallTreeNode<Call>)
          }
        }
    }
  }

  // Rebuilds the whole graph from the model root and writes the result back into this node set.
  private suspend fun updateWholeFlameGraph(model: FlameGraphModel<CallTreeNode<Call>>) {
    // Throws ClassCastException for any other model type.
    model as CallUsageNodeFlameGraphModel<Call>
    val newNodes = model.createNodes(
      node = model.root,
      innerChainMargin = alwaysVisible.size,
      updateXInterval = 0.0..1.0,
      startingLayer = if (model.isRootNodeVisible) 1 else 0,
      visibleChildrenOnly = true,
      getChildren = { model.getActualChildren(it) },
      isFolded = { false },
    )

    // Stops before this node set is changed, so a cancelled rebuild leaves the old state
    // untouched.
    checkCanceled()
    newNodes.alwaysVisible.sortWith(compareBy<FlameGraphNode<*>> { it.start }.thenBy { it.depth })
    // copyInto throws if the rebuilt array is longer than the existing one; if it is shorter, the
    // trailing old entries stay in place.
    newNodes.alwaysVisible.copyInto(this.alwaysVisible)
    newNodes.visibleUnfolded.forEach {
      this.visibleUnfolded[it.key as CallTreeNode<Call>] = it.value
    }
  }

  companion object {
    /**
     * The map starts empty, so no group begins unfolded.
     */
    fun <Call : BaseCallStackElement> fixed(nodes: Array<FlameGraphNode<CallTreeNode<Call>>>) = FoldableFlameGraphNodes(nodes, mutableMapOf())

    fun <Call : BaseCallStackElement> empty() = fixed(emptyArray<FlameGraphNode<CallTreeNode<Call>>>())
  }
}
