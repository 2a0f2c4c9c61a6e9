package com.intellij.profiler.model.diff

import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.CallWithValue
import com.intellij.profiler.model.CommonTransformationsProxyCallTreeNode
import com.intellij.profiler.model.ProxyCallTreeNode
import com.intellij.profiler.model.ValueType

/** A call with its value in the baseline snapshot and in the new one; [value] is the change. */
class DiffCallWithValue<out Call>(override val call: Call, val baselineValue: Long, val newValue: Long) : CallWithValue<Call> {
  /**
   * For example, baseline 200 and new 150 give -50.
   */
  override val value: Long get() = newValue - baselineValue

  override fun equals(other: Any?): Boolean =
    other is DiffCallWithValue<*> && call == other.call && baselineValue == other.baselineValue && newValue == other.newValue

  /**
   * Uses the same three fields as equals, so equal values hash alike.
   */
  override fun hashCode(): Int = (call.hashCode() * 31 + baselineValue.hashCode()) * 31 + newValue.hashCode()

  override fun toString(): String = "$call: $baselineValue -> $newValue"
}

/** How a node of a diff tree came about. */
sealed class DiffKind<out Call> {
  /** In both snapshots; [combinedCall] names it when the two calls differ in detail. */
  class Changed<Call>(val baseline: CallTreeNode<Call>, val node: CallTreeNode<Call>, val combinedCall: Call? = null) : DiffKind<Call>()
  /**
   * An added node counts its baseline as 0, and a removed node counts its new value as 0.
   */
  class Added<Call>(val node: CallTreeNode<Call>) : DiffKind<Call>()
  class Removed<Call>(val node: CallTreeNode<Call>) : DiffKind<Call>()
}

/** A node of the tree that compares two snapshots. */
class DiffCallTreeNode<Call>(val kind: DiffKind<Call>) : CallTreeNode<Call> {
  private val myChildren = ArrayList<DiffCallTreeNode<Call>>()

  /**
   * Set only by addChild; null for a root.
   */
  override var parent: DiffCallTreeNode<Call>? = null
    private set

  /**
   * Computed once at construction. A node whose source has no data, such as a root, gets null
   * data. A Changed node whose baseline has no data counts the baseline as 0.
   */
  override val data: DiffCallWithValue<Call>? = when (kind) {
    is DiffKind.Changed -> kind.node.data?.let { DiffCallWithValue(kind.combinedCall ?: it.call, kind.baseline.data?.value ?: 0L, it.value) }
    is DiffKind.Added -> kind.node.data?.let { DiffCallWithValue(it.call, 0L, it.value) }
    is DiffKind.Removed -> kind.node.data?.let { DiffCallWithValue(it.call, it.value, 0L) }
  }

  override val children: List<DiffCallTreeNode<Call>> get() = myChildren

  /**
   * Walks up to the root on every read, so the cost grows with depth.
   */
  override val depth: Int get() = parent?.let { it.depth + 1 } ?: 0

  fun addChild(child: DiffCallTreeNode<Call>) {
    child.parent = this
    myChildren.add(child)
  }

  override fun toString(): String = "DiffCallTreeNode($data)"
}

/**
 * Picks the factory that fits the kind of value: [regular] for plain values, [diff] for diff values. A proxy node's
 * value is its wrapped value: a plain one goes to [regular], a diff one to [proxyDiff] if given, else to [proxy] if
 * given, else to [diff].
 */
fun <R> CallWithValue<*>.produceDiffDependentValue(
  regular: (Long) -> R,
  diff: (baselineValue: Long, newValue: Long) -> R,
  proxy: ((baselineValue: Long, newValue: Long) -> R)? = null,
  proxyDiff: ((baselineValue: Long, newValue: Long) -> R)? = null
): R = when (this) {
  is DiffCallWithValue<*> -> diff(baselineValue, newValue)
  is CommonTransformationsProxyCallTreeNode<*> -> when (val wrapped = wrappedValue) {
    is ValueType.Regular -> regular(wrapped.value)
    is ValueType.Diff -> (proxyDiff ?: proxy ?: diff)(wrapped.baselineValue, wrapped.newValue)
  }
  else -> regular(value)
}

/** The tree-level form: [proxy] decides for a view node if given, else the node it wraps decides. */
fun <R> CallTreeNode<*>.produceDiffDependentValue(
  regular: () -> R,
  diff: DiffCallTreeNode<*>.() -> R,
  proxy: (ProxyCallTreeNode<*>.() -> R)? = null
): R = when (this) {
  is DiffCallTreeNode<*> -> diff()
  is ProxyCallTreeNode<*> -> if (proxy != null) proxy() else baseNode.produceDiffDependentValue(regular, diff)
  else -> regular()
}
