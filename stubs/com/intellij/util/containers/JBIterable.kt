// Stand-in for the host platform's lazy iterables and tree traversers.
package com.intellij.util.containers

/** A lazy iterable; Kotlin's collection functions apply to it as to any Iterable. */
open class JBIterable<E>(private val source: () -> Iterator<E>) : Iterable<E> {
  override fun iterator(): Iterator<E> = source()

  fun skip(count: Int): JBIterable<E> = JBIterable { asSequence().drop(count).iterator() }

  fun <T> map(transform: (E) -> T): JBIterable<T> = JBIterable { asSequence().map(transform).iterator() }

  fun filter(predicate: (E) -> Boolean): JBIterable<E> = JBIterable { asSequence().filter(predicate).iterator() }

  fun <T> flatMap(transform: (E) -> Iterable<T>): JBIterable<T> = JBIterable { asSequence().flatMap { transform(it).asSequence() }.iterator() }

  fun first(): E? = iterator().let { if (it.hasNext()) it.next() else null }

  fun last(): E? = lastOrNull()

  fun isEmpty(): Boolean = !iterator().hasNext()

  fun size(): Int = count()

  fun toList(): List<E> = asSequence().toList()

  companion object {
    @JvmStatic
    fun <E> from(iterable: Iterable<E>?): JBIterable<E> =
      iterable as? JBIterable<E> ?: JBIterable { (iterable ?: emptyList()).iterator() }

    @JvmStatic
    fun <E> of(vararg elements: E): JBIterable<E> = from(elements.toList())

    @JvmStatic
    fun <E> empty(): JBIterable<E> = from(emptyList())

    @JvmStatic
    fun <E> create(source: () -> Iterator<E>): JBIterable<E> = JBIterable(source)

    /** [first], then [next] of each element until it gives null. */
    @JvmStatic
    fun <E : Any> generate(first: E?, next: (E) -> E?): JBIterable<E> = JBIterable { generateSequence(first, next).iterator() }
  }
}

enum class TreeTraversal {
  PRE_ORDER_DFS, BFS
}

/** Walks a tree given by a children function; the walk is made again on each iteration. */
/** Returns one shared instance for equal values. */
abstract class Interner<T : Any> {
  abstract fun intern(value: T): T

  companion object {
    @JvmStatic
    fun <T : Any> createInterner(): Interner<T> = object : Interner<T>() {
      private val map = java.util.concurrent.ConcurrentHashMap<T, T>()
      override fun intern(value: T): T = map.putIfAbsent(value, value) ?: value
    }

  }
}
