/*
 * Copies a tree through a TreeTransformer, where each source node becomes one target node or a
 * chain of linked nodes. transformTree walks source and target in lockstep on two parallel stacks.
 * Each child's chain head is linked by postProcess to the tail of its parent's chain. Children are
 * pushed in order and popped last first, with beforeChildrenProcessed and afterChildrenProcessed
 * run around each node's children.
 */
package com.intellij.profiler.model

/**
 * Transforms the tree rooted at [node] and returns the root of the resulting tree.
 */
fun <FromData, From : TreeNode<out FromData>, ToData, To : TreeNode<out ToData>>
  transformTree(transformer: TreeTransformer<FromData, From, ToData, To>, node: From): To {
  require(transformer.preConditionChecker(node)) {
    "precondition check failed for $transformer"
  }

  // The head is returned as the new root, while plugTo, the chain's tail, is where the root's
  // children get attached.
  val (returnValue, plugTo) = transformer.applyTransformer(node)

  val oldStack = mutableListOf(node)
  val newStack = mutableListOf(plugTo)
  while (oldStack.isNotEmpty()) {
    // Both stacks grow and shrink together, so each popped source node meets its own target tail.
    val oldTop = oldStack.removeLast()
    val newTop = newStack.removeLast()

    transformer.beforeChildrenProcessed(oldTop, newTop)

    for (child in transformer.children(oldTop)) {
      val (newChild, newPlugTo) = transformer.applyTransformer(child)
      transformer.postProcess(newTop, newChild)
      newStack.add(newPlugTo)

      oldStack.add(child)
    }

    transformer.afterChildrenProcessed(oldTop, newTop)
  }

  return returnValue
}

private fun <FromData, From : TreeNode<out FromData>, ToData, To : TreeNode<out ToData>>
  TreeTransformer<FromData, From, ToData, To>.applyTransformer(node: From): TransformationResult<ToData, To> {
  return when (val transformation = transform(node)) {
    is Transformation.Single -> TransformationResult(transformation.data, transformation.data)
    is Transformation.ListOf -> {
      // linking each to each other as in a list
      val headData = transformation.list.first()

      // For list [a, b, c] this calls postProcess(a, b) and postProcess(b, c), giving head a and
      // plug point c; an empty list makes first() throw.
      var accData = headData
      var data = transformation.list.drop(1)
      while (data.isNotEmpty()) {
        postProcess(accData, data.first())
        accData = data.first()
        data = data.drop(1)
      }
      TransformationResult(headData, accData)
    }
  }
}
