package com.intellij.profiler

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.model.Transformation
import com.intellij.profiler.model.TreeTransformer

/** Collects stacks and builds one call tree per thread. */
interface CallTreeBuilder<ElementType : BaseCallStackElement> {
  val isEmpty: Boolean
  var metric: ValueMetric

  fun buildCallTree(): Map<ThreadInfo, CallTreeNode<ElementType>>

  /** Every stack with its own value: the value of its top frame less that of the frames it calls. */
  fun getAllStacks(): Iterable<Stack<ElementType>>
}

data class Stack<ElementType>(val thread: ThreadInfo, val calls: List<ElementType>, val value: Long)

/** Maps the calls of a builder's tree; a call mapped to several calls becomes a chain of nodes with one value. */
internal class CallMappingTransformer<T : BaseCallStackElement, R : BaseCallStackElement>(
  private val transformer: (T) -> Transformation<R>
) : TreeTransformer<com.intellij.profiler.model.CallWithValue<T>, MainCallTreeNode<T>, com.intellij.profiler.model.CallWithValue<R>, MainCallTreeNode<R>> {
  /**
   * Starts only from a root: a node with no parent and no call.
   */
  override fun preConditionChecker(node: MainCallTreeNode<T>): Boolean = node.parent == null && node.data == null

  override fun children(node: MainCallTreeNode<T>): List<MainCallTreeNode<T>> = node.children

  override fun transform(node: MainCallTreeNode<T>): Transformation<MainCallTreeNode<R>> {
    // A node without a call, such as the root, is copied with its value and depth.
    val call = node.callOrNull ?: return Transformation.Single(MainCallTreeNode(null, node.value, node.depth))
    // Every mapped node keeps the original's value and depth; postProcess sets the depths again
    // once attached.
    return when (val transformation = transformer(call)) {
      is Transformation.Single -> Transformation.Single(MainCallTreeNode(transformation.data, node.value, node.depth))
      is Transformation.ListOf -> Transformation.ListOf(transformation.list.map { MainCallTreeNode(it, node.value, node.depth) })
    }
  }

  override fun postProcess(alreadyMappedParent: MainCallTreeNode<R>, node: MainCallTreeNode<R>) {
    alreadyMappedParent.addChild(node)
    // a chain from a ListOf is linked before its head is attached, so its depths are set from the head down
    var chainNode: MainCallTreeNode<R>? = node
    // The head sits one level below the parent it is attached to.
    var depth = alreadyMappedParent.depth + 1
    while (chainNode != null) {
      // E.g. parent depth 2 and a chain of three give depths 3, 4, 5; the walk stops at a node
      // with no child or several.
      chainNode.depth = depth++
      chainNode = chainNode.children.singleOrNull()
    }
  }
}
