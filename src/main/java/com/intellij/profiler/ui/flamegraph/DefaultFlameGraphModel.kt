package com.intellij.profiler.ui.flamegraph

import com.intellij.openapi.progress.ProgressManager
import com.intellij.profiler.api.Fraction
import com.intellij.profiler.ui.grouping.FoldingNodesGroup
import com.intellij.util.containers.JBTreeTraverser
import java.util.LinkedList
import java.util.function.IntUnaryOperator
import kotlin.math.max
import kotlin.math.min

/**
 * Each node spans [start, end] as a share of the root's width of 0.0 to 1.0, with children one
 * depth below their parent.
 */
abstract class DefaultFlameGraphModel<T : Any> : FlameGraphModel<T> {
  override val isEmpty: Boolean
    get() = root == null

  /**
   * Hook for subclasses; by default nodes of unfolded groups are dropped and only the always
   * visible ones are kept.
   */
  open fun create(
    alwaysVisible: Array<FlameGraphNode<T>>,
    visibleUnfolded: Map<T, Array<FlameGraphNode<T>>>,
  ): FlameGraphNodes<T> = FlameGraphNodes(alwaysVisible)

  /**
   * Whether [content] is a [FoldingNodesGroup] that is currently unfolded.
   */
  private fun isUnfoldedGroup(content: T): Boolean = content is FoldingNodesGroup<*> && !content.isFolded

  /**
   * Tells whether [node] ends the group started by this node,
   * so that the children of [node] no longer belong to the group.
   */
  open fun T.containsAsGroupEnd(node: T): Boolean = false

  /**
   * Returns the amount of nodes inside the group started by this node.
   */
  open fun T.groupSize(): Int = throw UnsupportedOperationException()

  open fun getChildrenIgnoreGroups(node: T): List<T> = getChildren(node)

  open val isRootNodeVisible: Boolean get() = true

  override fun createNodes(): FlameGraphNodes<T> {
    val root = root ?: return FlameGraphNodes.empty()

    // Starting at depth 0 when the root is hidden puts its children on the same level a visible
    // root would take.
    return createNodes(
      root,
      alwaysVisibleSize(),
      start = 0.0,
      end = 1.0,
      depth = if (isRootNodeVisible) 1 else 0,
      includeRoot = true,
      computeChildren = ::getChildren,
      stop = { false }
    )
  }

  /**
   * Computes flame graph nodes with a breadth-first search,
   * keeping nodes of unfolded groups apart from the always visible ones.
   *
   * @param size amount of nodes in the tree, used to size the storage of always visible nodes
   */
  fun createNodes(
    root: T,
    size: Int,
    start: Double,
    end: Double,
    depth: Int,
    includeRoot: Boolean,
    computeChildren: (T) -> List<T>,
    stop: (T) -> Boolean
  ): FlameGraphNodes<T> {
    // Slots are filled from the end backwards, so the first node taken from the queue lands in the
    // last slot. Without the root there is one node less to store.
    var alwaysVisibleIndex = if (includeRoot) size else size - 1

    val alwaysVisible = arrayOfNulls<FlameGraphNode<T>>(alwaysVisibleIndex)

    val visibleUnfolded = mutableMapOf<T, Array<FlameGraphNode<T>>>()

    val visibleUnfoldedSizes = mutableMapOf<T, Int>()

    val queue = LinkedList<Pair<FlameGraphNode<T>, T?>>()

    // Conventional BFS begins
    val rootFlameGraphNode = doCreateFlameGraphNode(root, start, end, depth)
    if (includeRoot) {
      queue.add(rootFlameGraphNode to null)
    }
    else {
      addChildren(queue, stop, computeChildren, rootFlameGraphNode, groupContent = null)
    }

    while (queue.isNotEmpty()) {
      ProgressManager.checkCanceled()
      val (current, group) = queue.removeFirst()

      if (group != null) {
        // Each group's array is also filled from its last index downwards, starting at groupSize()
        // - 1.
        val size = visibleUnfoldedSizes.computeIfAbsent(group) { group.groupSize() - 1 }
        val array = visibleUnfolded.computeIfAbsent(group) {
          @Suppress("UNCHECKED_CAST")
          arrayOfNulls<FlameGraphNode<T>>(group.groupSize()) as Array<FlameGraphNode<T>>
        }

        array[size] = current
        visibleUnfoldedSizes[group] = size - 1
      }
      else {
        // Decrement before storing: with size 3, the nodes go to slots 2, 1, then 0.
        alwaysVisibleIndex -= 1
        alwaysVisible[alwaysVisibleIndex] = current
      }

      val content = current.content

      // A stopped node is still stored, but its children are not expanded.
      if (stop(content)) continue

      addChildren(queue, stop, computeChildren, current, group)
    }

    @Suppress("UNCHECKED_CAST")
    alwaysVisible as Array<FlameGraphNode<T>>

    return create(alwaysVisible, visibleUnfolded)
  }

  /**
   * The size is necessary to create a storage of size corresponding to the set of nodes to contain.
   */
  private fun alwaysVisibleSize(): Int {
    // Counts every node reachable from the root, including the ones inside groups.
    return JBTreeTraverser.from(::getChildrenIgnoreGroups).withRoot(root).count()
  }

  protected class SimpleFlameGraphNode<out T>(override val content: T, override val start: Double, override val end: Double, override val depth: Int)
    : FlameGraphNode<T> {

    override fun mapDepth(transformDepth: IntUnaryOperator): FlameGraphNode<T> {
      return SimpleFlameGraphNode(content, start, end, transformDepth.applyAsInt(depth))
    }

  }

  protected open fun doCreateFlameGraphNode(content: T, start: Double, end: Double, depth: Int): FlameGraphNode<T> {
    return SimpleFlameGraphNode(content, start, end, depth)
  }

  /**
   * Partitions [current] into its children according to their fractions of it
   * and appends them to the search [queue], marked with the group they belong to.
   *
   * Children belong to [current] itself if it is an unfolded group (see [isUnfoldedGroup]),
   * otherwise to [groupContent] unless the group ends at [current] (see [containsAsGroupEnd]).
   */
  private fun addChildren(
    queue: LinkedList<Pair<FlameGraphNode<T>, T?>>,
    stop: (T) -> Boolean,
    computeChildren: (T) -> List<T>,
    current: FlameGraphNode<T>,
    groupContent: T?,
  ) {
    val content = current.content
    if (stop(content)) return
    val width = current.end - current.start
    val children = computeChildren(content)
    if (children.isEmpty()) {
      /* Not an error: leaf nodes are valid */
      return
    }

    val childrenWithFraction = children
      .map { it to getExactFractionOfParent(content, it) }
      .sortedByDescending { it.second.numerator }
    val totalChildrenValue = childrenWithFraction
      .sumOf { it.second.numerator }
    // All fractions share the parent as denominator, and the list is never empty here.
    val parentValue = childrenWithFraction.first().second.denominator

    if (totalChildrenValue > parentValue) {
      throw IllegalArgumentException(
        """
          Error creating children for node '${current.content}':
          Total children value should be less or equal than parent value (got children value ${totalChildrenValue} against parent value $parentValue).
          Amount of children: ${childrenWithFraction.size}
          Values: [${childrenWithFraction.joinToString { "${it.second.numerator}" }}]
        """.trimIndent()
      )
    }

    // Children belong to the unfolded group started at this node. Otherwise they stay in the
    // enclosing group unless it ends here.
    val childrenGroup: T? = if (isUnfoldedGroup(content)) content
    else if (groupContent != null && !groupContent.containsAsGroupEnd(content)) groupContent
    else null

    // Going backwards makes the last child end exactly at the parent's end despite rounding. With
    // fractions 2/3 and 1/3, the 1/3 child gets [0.667, 1.0] and the 2/3 child gets [0.0, 0.667].
    // max() keeps rounding from passing the parent's start.
    if (totalChildrenValue == parentValue) {
      // Children fill the whole parent: lay them out from the parent's end backwards
      var position = current.end

      val newNodes =
        buildList {
          for ((child, fractionOfParent) in childrenWithFraction.asReversed()) {
            val delta = width * fractionOfParent.asDouble()

            checkDelta(delta, width, current.content, child, fractionOfParent, childrenWithFraction)

            val newPosition = (position - delta)

            add(
              doCreateFlameGraphNode(
                child, max(newPosition, current.start),
                position, current.depth + 1
              ) to childrenGroup
            )

            position = newPosition
          }
        }
      // Restores descending order in the queue.
      queue.addAll(newNodes.asReversed())
    }
    else {
      // Children leave room at the end for the parent's own value. min() keeps the last child
      // within the parent.
      var position = current.start
      for ((child, fractionOfParent) in childrenWithFraction) {
        val delta = width * fractionOfParent.asDouble()

        checkDelta(delta, width, current.content, child, fractionOfParent, childrenWithFraction)

        queue.add(
          doCreateFlameGraphNode(child, position, min(position + delta, current.end), current.depth + 1) to childrenGroup
        )
        position += delta
      }
    }
  }

  private fun checkDelta(delta: Double, width: Double, parent: T, child: T, fraction: Fraction, childrenWithFraction: List<Pair<T, Fraction>>) {
    // Rejects fractions below 0 or above 1 of the parent.
    if (delta !in 0.0..width) {
      throw IllegalArgumentException(
        """
          Error creating children for node '${parent}':
          Invalid fraction of node '${child}': expected a value in interval [0, 1], got ${delta / width}.
          Parent value: ${fraction.denominator}
          Total children value: ${childrenWithFraction.sumOf { it.second.numerator }}
          Amount of children: ${childrenWithFraction.size}
          Values: [${childrenWithFraction.joinToString { "${it.second.numerator}" }}]
        """.trimIndent()
      )
    }
  }
}
