/*
 * Walks up a call tree from a node, one parent per step, with each step carrying the same value,
 * or the same baseline and new values. parent yields null once the root is passed.
 */
package com.intellij.profiler.model

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.diff.produceDiffDependentValue

/** Represents stack leading to given node. */
internal sealed class BackStack<out Call : BaseCallStackElement, out Self : BackStack<Call, Self>>(val node: CallTreeNode<Call>) {
  abstract val parent: Self?

  class Regular<Call : BaseCallStackElement>(node: CallTreeNode<Call>, val value: Long)
    : BackStack<Call, Regular<Call>>(node) {

    override val parent get() = node.parent?.let { Regular(it, value) }
  }

  class Diff<Call : BaseCallStackElement>(node: CallTreeNode<Call>, val baselineValue: Long, val newValue: Long)
    : BackStack<Call, Diff<Call>>(node) {

    override val parent get() = node.parent?.let { Diff(it, baselineValue, newValue) }
  }

  companion object {
    /**
     * Starts at the node's parent, so a root gives null. The node's data must be non-null, and
     * produceDiffDependentValue picks Regular or Diff from it.
     */
    fun <Call : BaseCallStackElement> from(node: CallTreeNode<Call>): BackStack<Call, *>? =
      node.parent?.let { parent ->
        node.data!!.produceDiffDependentValue(
          { BackStack.Regular(parent, it) },
          { old, new -> BackStack.Diff(parent, old, new) }
        )
      }
  }
}
