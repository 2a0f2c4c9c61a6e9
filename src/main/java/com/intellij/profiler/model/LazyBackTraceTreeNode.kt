/*
 * Builds a back-trace tree lazily: when a node's children are requested, its back stacks are
 * grouped by their top call, each group is merged into one child, and the group's parent stacks
 * become that child's stacks.
 */
package com.intellij.profiler.model

import com.intellij.profiler.api.BaseCallStackElement

internal class LazyBackTraceTreeNode<Call : BaseCallStackElement, Stack : BackStack<Call, Stack>>(
  override val data: CallWithValue<Call>,
  override val depth: Int,
  private val backStacks: List<Stack>,
  override val parent: CallTreeNode<Call>? = null,
) : LazyCallTreeNode<Call>() {
  override fun calculateChildren(): List<LazyBackTraceTreeNode<Call, Stack>> =
    backStacks.filter{ it.node.data != null }
      .groupBy { it.node.data!!.call }
      .map { (call, children) ->
        val parents = children.mapNotNull { it.parent }
        // Stacks with a null parent add nothing to the child's list, so a group whose stacks all
        // end here gives a childless node.
        LazyBackTraceTreeNode(
          combineBackStacks(call, children),
          depth + 1,
          backStacks = parents,
          parent = this
        )
      }
      .sortedWith(BackTraceChildrenByDescendingValue())
}
