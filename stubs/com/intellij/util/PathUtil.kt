// Stand-in for the host platform's path-string helpers.
package com.intellij.util

object PathUtil {
  /** The last segment of a path with '/' or '\' separators. */
  @JvmStatic
  fun getFileName(path: String): String = path.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
}
