// Stand-in for the host platform's path-string helpers.
package com.intellij.util

object PathUtilRt {
  /** The part after the last '/' or '\'. */
  @JvmStatic
  fun getFileName(path: String): String = path.substring(maxOf(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1)
}
