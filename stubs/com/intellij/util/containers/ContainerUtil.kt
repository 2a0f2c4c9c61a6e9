// Stand-in for the host platform's collection helpers and tree traverser.
package com.intellij.util.containers

/**
 * Small collection helpers plus a concurrent map that holds its values through soft references, so
 * a value the collector clears reads as absent; a null value is stored as a marker, so it still
 * counts as present.
 */
object ContainerUtil {
  @JvmStatic
  fun <T> emptyList(): List<T> = kotlin.collections.emptyList()

  @JvmStatic
  fun <T> getLastItem(list: List<T>?): T? = list?.lastOrNull()

  @JvmStatic
  fun <T> append(list: List<T>, vararg values: T): List<T> = list + values

  /** A concurrent map whose values the collector may drop under memory pressure; a dropped value reads as absent. */
  @JvmStatic
  fun <K : Any, V> createConcurrentSoftValueMap(): java.util.concurrent.ConcurrentMap<K, V> = SoftValueMap()

  private class SoftValueMap<K : Any, V> : java.util.AbstractMap<K, V>(), java.util.concurrent.ConcurrentMap<K, V> {
    private val map = java.util.concurrent.ConcurrentHashMap<K, java.lang.ref.SoftReference<Any>>()
    private object Null

    private fun wrap(value: V): java.lang.ref.SoftReference<Any> = java.lang.ref.SoftReference(value ?: Null)

    @Suppress("UNCHECKED_CAST")
    private fun unwrap(ref: java.lang.ref.SoftReference<Any>?): V? = ref?.get()?.let { if (it === Null) null else it } as V?

    override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
      @Suppress("UNCHECKED_CAST")
      get() = map.entries.filter { it.value.get() != null }.map { java.util.AbstractMap.SimpleEntry(it.key, unwrap(it.value) as V) as MutableMap.MutableEntry<K, V> }.toMutableSet()

    override fun get(key: K): V? = unwrap(map[key])
    override fun containsKey(key: K): Boolean = map[key]?.get() != null
    override fun put(key: K, value: V): V? = unwrap(map.put(key, wrap(value)))
    override fun remove(key: K): V? = unwrap(map.remove(key))
    override fun clear() = map.clear()
    override fun putIfAbsent(key: K, value: V): V? = get(key) ?: run { map[key] = wrap(value); null }
    override fun remove(key: K, value: V): Boolean = if (get(key) == value) { map.remove(key); true } else false
    override fun replace(key: K, oldValue: V, newValue: V): Boolean = if (get(key) == oldValue) { map[key] = wrap(newValue); true } else false
    override fun replace(key: K, value: V): V? = if (containsKey(key)) put(key, value) else null
  }
}

/** Walks a tree given by a children function, from its roots. */
class JBTreeTraverser<T>(private val childrenOf: (T) -> Iterable<T>) : Iterable<T> {
  var roots: List<T> = emptyList()
    private set

  fun children(node: T): Iterable<T> = childrenOf(node)

  fun withRoot(root: T?): JBTreeTraverser<T> = JBTreeTraverser(childrenOf).also { it.roots = listOfNotNull(root) }

  fun withRoots(roots: Iterable<T>): JBTreeTraverser<T> = JBTreeTraverser(childrenOf).also { it.roots = roots.toList() }

  fun traverse(traversal: TreeTraversal): JBIterable<T> = when (traversal) {
    TreeTraversal.PRE_ORDER_DFS -> preOrderDfsTraversal()
    TreeTraversal.BFS -> bfsTraversal()
  }

  fun traverse(): JBIterable<T> = preOrderDfsTraversal()

  override fun iterator(): Iterator<T> = preOrderDfsTraversal().iterator()

  /** Descends only into the children of nodes that [condition] accepts. */
  fun expand(condition: (T) -> Boolean): JBTreeTraverser<T> =
    JBTreeTraverser<T> { if (condition(it)) childrenOf(it) else emptyList() }.withRoots(roots)

  fun <R> filter(type: Class<R>): JBIterable<R> = preOrderDfsTraversal().filter { type.isInstance(it) }.map { type.cast(it) }

  /**
   * A stack of child iterators yields each node before its children: for roots A and B, where A
   * has one child C, the order is A, C, B.
   */
  fun preOrderDfsTraversal(): JBIterable<T> = JBIterable {
    val stack = ArrayDeque<Iterator<T>>()
    stack.addLast(roots.iterator())
    iterator {
      while (stack.isNotEmpty()) {
        val top = stack.last()
        if (!top.hasNext()) {
          stack.removeLast()
          continue
        }
        val node = top.next()
        yield(node)
        stack.addLast(childrenOf(node).iterator())
      }
    }
  }

  fun bfsTraversal(): JBIterable<T> = JBIterable {
    val queue = ArrayDeque(roots)
    iterator {
      while (queue.isNotEmpty()) {
        val node = queue.removeFirst()
        yield(node)
        queue.addAll(childrenOf(node))
      }
    }
  }

  companion object {
    @JvmStatic
    fun <T> from(children: (T) -> Iterable<T>): JBTreeTraverser<T> = JBTreeTraverser(children)
  }
}

fun <T : Any> MutableCollection<T>.addIfNotNull(element: T?) {
  if (element != null) add(element)
}
