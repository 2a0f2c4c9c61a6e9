// Stand-in for the host platform's folders: the system folder is idea.system.path, else a folder in the temp dir.
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
  @JvmStatic
  fun getSystemDir(): Path =
    Path.of(System.getProperty("idea.system.path") ?: (System.getProperty("java.io.tmpdir") + "/ide-plugins-system"))

  /** The host's library folder: idea.lib.path; without it there is none. */
  @JvmStatic
  fun getLibPath(): String = System.getProperty("idea.lib.path") ?: error("No library folder: idea.lib.path is not set")

  @JvmStatic
  fun getIndexRoot(): Path = getSystemDir().resolve("index")
}
