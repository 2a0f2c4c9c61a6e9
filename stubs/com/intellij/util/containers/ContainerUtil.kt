// Stand-in for the host platform's collection helpers and tree traverser.
package com.intellij.util.containers

object ContainerUtil {
  @JvmStatic
  fun <T> emptyList(): List<T> = kotlin.collections.emptyList()

  @JvmStatic
  fun <T> getLastItem(list: List<T>?): T? = list?.lastOrNull()

  @JvmStatic
  fun <T> append(list: List<T>, vararg values: T): List<T> = list + values
}

/** Walks a tree given by a children function, from its roots. */
class JBTreeTraverser<T : Any> private constructor(private val childrenOf: (T) -> Iterable<T>, val roots: List<T>) {
  fun withRoot(root: T?): JBTreeTraverser<T> = JBTreeTraverser(childrenOf, listOfNotNull(root))

  fun children(node: T): Iterable<T> = childrenOf(node)

  companion object {
    @JvmStatic
    fun <T : Any> from(children: (T) -> Iterable<T>): JBTreeTraverser<T> = JBTreeTraverser(children, kotlin.collections.emptyList())
  }
}

fun <T : Any> MutableCollection<T>.addIfNotNull(element: T?) {
  if (element != null) add(element)
}
