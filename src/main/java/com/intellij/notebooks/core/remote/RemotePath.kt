@file:JvmName("RemotePath")

package com.intellij.notebooks.core.remote

/**
 * Replaces every character outside of `\w`, `.`, `_`, space, `/` and `-`
 * with the percent-encoded bytes of its UTF-8 representation.
 */
fun escapeLocalPathForRemoteUsage(path: String): String {
  return "[^\\w._ /-]".toRegex().replace(path) { dangerousSymbol -> // \w means alphanum + "_"
    dangerousSymbol.value.toByteArray().joinToString(separator = "") { String.format("%%%02X", it) }
  }
}
