// Stand-in for the host platform's object helpers.
package com.intellij.util

object ObjectUtils {
  /** A unique object whose toString is [name], e.g. for a lock. */
  @JvmStatic
  fun sentinel(name: String): Any = object {
    override fun toString(): String = name
  }
}
