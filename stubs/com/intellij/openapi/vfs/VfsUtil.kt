// Stand-in for the host platform's virtual file helpers.
package com.intellij.openapi.vfs

object VfsUtil {
  /** The path of [file] below [ancestor], `/`-separated, or null when [file] is not below it. */
  @JvmStatic
  fun getRelativeLocation(file: VirtualFile, ancestor: VirtualFile): String? {
    val base = ancestor.path.trimEnd('/')
    if (file.path == base) return ""
    if (!file.path.startsWith("$base/")) return null
    return file.path.substring(base.length + 1)
  }
}
