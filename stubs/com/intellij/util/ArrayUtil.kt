// Stand-in for the host platform's array helpers.
package com.intellij.util

object ArrayUtil {
  @JvmStatic
  fun append(array: IntArray, value: Int): IntArray = array + value
}
