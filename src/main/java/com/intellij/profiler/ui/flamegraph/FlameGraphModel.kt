package com.intellij.profiler.ui.flamegraph

import com.intellij.profiler.api.Fraction
import com.intellij.profiler.ui.grouping.FoldingNodesGroup
import java.util.function.IntUnaryOperator

/** A frame of a flame graph: [content] spans [start] to [end] of the root's width (0 to 1), [depth] rows above it. */
interface FlameGraphNode<out T> {
  val content: T
  val start: Double
  val end: Double
  val depth: Int

  fun mapDepth(transformDepth: IntUnaryOperator): FlameGraphNode<T>
}

/** The frame that starts a group of nodes folded into one. */
class GroupRootFlameGraphNode<T>(override val content: T, val group: FoldingNodesGroup<*>, override val start: Double, override val end: Double,
                                 override val depth: Int) : FlameGraphNode<T> {
  /**
   * Only the depth changes; content, group and horizontal span are kept.
   */
  override fun mapDepth(transformDepth: IntUnaryOperator): FlameGraphNode<T> =
    GroupRootFlameGraphNode(content, group, start, end, transformDepth.applyAsInt(depth))
}

/** The frames of a flame graph: those always drawn, and those of unfolded groups. */
open class FlameGraphNodes<T>(val alwaysVisible: Array<FlameGraphNode<T>>) {
  open val visibleUnfolded: Map<T, Array<FlameGraphNode<T>>> get() = emptyMap()

  /**
   * Only frames that are always drawn count; an empty graph has depth 0.
   */
  open val maxDepth: Int get() = alwaysVisible.maxOfOrNull { it.depth } ?: 0

  open val totalSize: Int get() = alwaysVisible.size

  open fun find(predicate: (FlameGraphNode<T>) -> Boolean): FlameGraphNode<T>? = alwaysVisible.firstOrNull(predicate)

  open fun forEach(consumer: (FlameGraphNode<T>) -> Unit) = alwaysVisible.forEach(consumer)

  open fun isEmpty(): Boolean = alwaysVisible.isEmpty()

  /** Lays the frames out anew after the groups of [nodes] were folded or unfolded. */
  open suspend fun toggleFold(model: FlameGraphModel<T & Any>, nodes: List<FlameGraphNode<T>>) = Unit

  /** All frames, those always drawn first. */
  fun toList(): List<FlameGraphNode<T>> = ArrayList<FlameGraphNode<T>>().also { list -> forEach { list.add(it) } }

  companion object {
    @Suppress("UNCHECKED_CAST")
    fun <T> empty(): FlameGraphNodes<T> = FlameGraphNodes(arrayOfNulls<FlameGraphNode<T>>(0) as Array<FlameGraphNode<T>>)
  }
}

/** The data of a flame graph: a tree whose children take their share of their parent's width. */
interface FlameGraphModel<T : Any> {
  val root: T?
  val isEmpty: Boolean

  fun getChildren(node: T): List<T>

  /** The share of [parent] that [child] takes; children of a parent share one denominator. */
  fun getExactFractionOfParent(parent: T, child: T): Fraction

  fun createNodes(): FlameGraphNodes<T>

  companion object {
    fun <T : Any> createEmptyModel(): FlameGraphModel<T> = object : FlameGraphModel<T> {
      override val root: T? get() = null
      override val isEmpty: Boolean get() = true
      override fun getChildren(node: T): List<T> = emptyList()
      // Never asked for through this model's children, since it has no root and getChildren gives
      // none.
      override fun getExactFractionOfParent(parent: T, child: T): Fraction = Fraction(0, 0)
      override fun createNodes(): FlameGraphNodes<T> = FlameGraphNodes.empty()
    }
  }
}

/** Changes the colours of frames before they are drawn. */
fun interface FlameChartColorsPreprocessor<T> {
  fun preprocess(node: FlameGraphNode<T>, color: java.awt.Color): java.awt.Color
}
