/*
 * Accumulates call stacks into one call tree per thread, stored in the inherited forest map keyed
 * by ThreadInfo. addStack and addStackAndGetTop add a stack with a weight under that thread's
 * root, and merge builds a fresh builder by replaying the stacks of two builders. Replay works
 * from each node's own value, meaning its value minus its children's, so the totals are rebuilt
 * rather than copied.
 */
package com.intellij.profiler

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.AllThreadsMerged
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.NoThreadInfoInProfilerData
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.model.addList
import com.intellij.profiler.model.allNodesIterable
import com.intellij.profiler.model.noThreadInfoInThreadList
import com.intellij.profiler.model.parentsIterable
import com.intellij.profiler.ui.grouping.ProfilerNodesGrouper

class DummyCallTreeBuilder<ElementType : BaseCallStackElement> @JvmOverloads constructor(
  groupers: List<ProfilerNodesGrouper> = emptyList(),
  private val filter: (ElementType) -> Boolean = { true }
) : BaseCallTreeBuilder<ElementType>(groupers) {
  fun addStack(thread: ThreadInfo, stack: List<ElementType>, value: Long) = apply {
    addStackAndGetTop(thread, stack, value)
  }

  fun addStackAndGetTop(thread: ThreadInfo, stack: List<ElementType>, value: Long): CallTreeNode<ElementType>? {
    if (stack.isEmpty()) return null
    require(thread != AllThreadsMerged)
    // NoThreadInfoInProfilerData may not be mixed with real threads. It is accepted only when the
    // forest is empty or noThreadInfoInThreadList holds for its keys, and a real thread is
    // rejected once NoThreadInfoInProfilerData already has a tree.
    require(thread == NoThreadInfoInProfilerData && (forest.isEmpty() || forest.keys.noThreadInfoInThreadList())
            || thread != NoThreadInfoInProfilerData && NoThreadInfoInProfilerData !in forest)

    val node = forest.getOrPut(thread) { MainCallTreeNode.root() }
    // Nodes created for new frames start at value 0 with a depth one greater than their parent;
    // the last lambda adds the stack's value to the nodes addList hands it.
    return node.addList(stack, value, filter,
                        { parent, elem -> MainCallTreeNode(elem, 0L, parent.depth + 1, parent) },
                        { n, v -> n.value += v })
  }

  fun merge(other: DummyCallTreeBuilder<ElementType>): DummyCallTreeBuilder<ElementType> {
    // The merged builder keeps the groupers but uses the default filter, which accepts every
    // element.
    val builder = DummyCallTreeBuilder<ElementType>(groupers)
    copyTo(this, builder)
    copyTo(other, builder)
    return builder
  }

  private fun copyTo(source: DummyCallTreeBuilder<ElementType>, builder: DummyCallTreeBuilder<ElementType>) {
    source.forest.forEach { (thread, tree) ->
      tree.forAllLeaves { leaf, value ->
        val stack = leaf.parentsIterable(includeSelf = true).reversed().mapNotNull { it.callOrNull as ElementType? }
        builder.addStack(thread, stack, value)
      }
    }
  }

  private inline fun MainCallTreeNode<ElementType>.forAllLeaves(action: (leaf: MainCallTreeNode<ElementType>,
                                                                         value: Long) -> Unit) {
    allNodesIterable().forEach {
      val value = it.ownValue
      // Nodes with zero own value are skipped because all their weight is already carried by their
      // descendants.
      if (value > 0) action(it, value)
    }
  }

  // For example, a node with value 10 and children valued 3 and 4 has an own value of 3, so it is
  // replayed as a stack ending at that node with value 3.
  private val MainCallTreeNode<*>.ownValue get() = value - children.sumOf { it.value }
}
