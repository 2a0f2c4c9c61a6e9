/*
 * Extension functions that walk and query TreeNode trees. The traversals return lazy pre-order
 * depth-first JBIterables rooted at the receiver; nodeByTreePath descends one matching child per
 * step, and visibleChildren resolves folded groups.
 */
package com.intellij.profiler.model

import com.intellij.profiler.ui.grouping.FoldingNodesGroup
import com.intellij.util.containers.JBIterable
import com.intellij.util.containers.JBTreeTraverser
import com.intellij.util.containers.TreeTraversal

@Suppress("UNCHECKED_CAST")
fun <X, T : TreeNode<out X>> T.allNodesPreOrderDfsIterable(): JBIterable<T> =
  JBTreeTraverser.from<T> { it.children as List<T> }
    .withRoot(this)
    .traverse(TreeTraversal.PRE_ORDER_DFS)

fun <X, T : TreeNode<out X>> T.allNodesIterable(): JBIterable<T> =
  allNodesPreOrderDfsIterable()

/**
 * visitChildren only prunes: a node for which it returns false is still yielded, but none of its
 * descendants are.
 */
@Suppress("UNCHECKED_CAST")
fun <X, T : TreeNode<out X>> T.nodesIterableWithCondition(visitChildren: (T) -> Boolean): JBIterable<T> =
  JBTreeTraverser.from<T> { node -> if (visitChildren(node)) node.children as List<T> else emptyList() }
    .withRoot(this)
    .traverse(TreeTraversal.PRE_ORDER_DFS)

/**
 * Each step must match exactly one child: no match returns null, several matches throw
 * IllegalArgumentException, and an empty path returns the receiver itself.
 */
fun <Data, Tree : TreeNode<out Data>, Elem> Tree.nodeByTreePath(path: Iterable<Elem>, stepExtractor: (Data) -> Elem): Tree? {
  var node = this as TreeNode<out Data>
  for (step in path) {
    val candidates = node.children.filter { it.data?.let (stepExtractor) == step }
    when {
      candidates.isEmpty() -> return null
      candidates.size > 1 -> throw IllegalArgumentException("Ambiguous path: $path")
      else -> node = candidates.first()
    }
  }
  @Suppress("UNCHECKED_CAST")
  return node as Tree
}

@Suppress("UNCHECKED_CAST")
fun <X, T : TreeNode<out X>> T.visibleChildren(): List<T> = when {
  this is FoldingNodesGroup<*> -> when {
    // A folded group shows the children of all its groupEnd nodes, concatenated in order, in place
    // of groupStart's children.
    isFolded -> groupEnd.flatMap { it.children }
    else -> groupStart.children
  }
  else -> children
} as List<T>
