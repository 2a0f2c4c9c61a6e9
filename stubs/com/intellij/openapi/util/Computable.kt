// Stand-in for the host platform's computation callbacks.
package com.intellij.openapi.util

fun interface Computable<T> {
  fun compute(): T
}

fun interface ThrowableComputable<T, E : Throwable> {
  fun compute(): T
}
