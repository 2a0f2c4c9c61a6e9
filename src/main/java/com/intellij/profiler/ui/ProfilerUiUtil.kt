package com.intellij.profiler.ui

/** Drops the last [n] elements in place. */
fun <T> MutableList<T>.dropLastInplace(n: Int) {
  // An n outside 0..size throws IllegalArgumentException, and 0 changes nothing.
  require(n in 0..size)
  // Clearing the sub-list view removes from the list itself: [a, b, c] with n = 2 leaves [a].
  subList(size - n, size).clear()
}
