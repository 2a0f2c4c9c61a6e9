/*
 * Merges several call trees into one tree that is built lazily. Each node stands for one call that
 * is shared by all of its input nodes, and it sums their values. Its children are made on demand
 * by grouping the inputs' children by call, and they are sorted by descending value.
 */
package com.intellij.profiler.model

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.diff.DiffCallWithValue
import com.intellij.profiler.model.diff.produceDiffDependentValue

internal class LazyMergedCallTreeNode<Call : BaseCallStackElement>(
  override val parent: CallTreeNode<Call>?,
  private var trees: Collection<TreeNode<CallWithValue<Call>>>?
) : LazyCallTreeNode<Call>(), ZeroValueNodesAware {
  override val data: CallWithValue<Call> = createCall()
  /**
   * A root has depth 0, and each level below adds one.
   */
  override val depth = parent?.depth?.let { it + 1 } ?: 0

  init {
    // Runs after data is built from the first tree, so every other tree must carry that same call.
    require(trees!!.all { it.data?.call == data.call }) { "all nodes should contain the same call" }
  }

  override val mayHaveChildrenWithZeroValue: Boolean get() = true

  override fun calculateChildren(): List<LazyMergedCallTreeNode<Call>> {
    val list = trees!!
      .flatMap { tree -> tree.children }
      .groupBy { it.data!!.call }
      .values.map { calls -> LazyMergedCallTreeNode(this, calls) }
      .sortedWith(MergedChildrenByDescendingValue())
    // The input trees are released here, and a second call would fail on the null check above, so
    // this method relies on running only once.
    trees = null
    return list
  }

  private fun createCall(): CallWithValue<Call> {
    val calls = trees!!.map { it.data }.requireNoNulls()
    // An empty collection of trees is an error.
    val representative = calls.firstOrNull() ?: error("Can't merge root nodes")
    val call = representative.call

    // The representative decides which lambda is used, and each lambda casts every call to that
    // kind. In the diff case, baselines 2 and 3 with new values 4 and 1 sum to 5 and 5.
    return representative.produceDiffDependentValue({ _ ->
      CallWithValueImpl(call, calls.sumOf { it.value })
    }, { _, _ ->
      val typed = calls.map {
        @Suppress("unchecked_cast")
        it as DiffCallWithValue<Call>
      }
      DiffCallWithValue(call, typed.sumOf { it.baselineValue }, typed.sumOf { it.newValue })
    }, null, { _, _ ->
      val wrapped = calls.map {
        @Suppress("unchecked_cast")
        (it as CommonTransformationsProxyCallTreeNode<Call>).wrappedValue as ValueType.Diff
      }
      DiffCallWithValue(call, wrapped.sumOf { it.baselineValue }, wrapped.sumOf { it.newValue })
    })
  }
}
