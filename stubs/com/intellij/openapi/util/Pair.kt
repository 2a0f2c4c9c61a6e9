// Stand-in for the host platform's pair class and its destructuring.
package com.intellij.openapi.util

open class Pair<A, B>(@JvmField val first: A, @JvmField val second: B) {
  override fun equals(other: Any?): Boolean = other is Pair<*, *> && first == other.first && second == other.second
  override fun hashCode(): Int = first.hashCode() * 31 + second.hashCode()
  override fun toString(): String = "<$first,$second>"

  companion object {
    @JvmStatic
    fun <A, B> create(first: A, second: B): Pair<A, B> = Pair(first, second)
  }
}

operator fun <A> Pair<A, *>.component1(): A = first
operator fun <B> Pair<*, B>.component2(): B = second
