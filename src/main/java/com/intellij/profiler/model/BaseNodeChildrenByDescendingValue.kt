/*
 * Sorts proxy call tree nodes with larger values first by comparing b against a; other types throw
 * ClassCastException.
 */
package com.intellij.profiler.model

/** Orders nodes by value, descending. */
class BaseNodeChildrenByDescendingValue<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    return compareValues((b as CommonTransformationsProxyCallTreeNode<*>).value,
                         (a as CommonTransformationsProxyCallTreeNode<*>).value)
  }
}
