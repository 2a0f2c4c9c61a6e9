// Stand-in for the host platform's file and path helpers: "~" for the user home, system separators, deletion.
package com.intellij.openapi.util.io

import com.intellij.util.SystemProperties
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

object FileUtil {
  /** "/home/u/data/a.csv" becomes "~/data/a.csv"; paths outside the home stay as they are. */
  @JvmStatic
  fun getLocationRelativeToUserHome(path: String): String {
    val home = SystemProperties.getUserHome().trimEnd('/', '\\')
    return when {
      path == home -> "~"
      path.startsWith("$home/") || path.startsWith("$home\\") -> "~" + path.substring(home.length)
      else -> path
    }
  }

  /** "~/data/a.csv" becomes "/home/u/data/a.csv". */
  @JvmStatic
  fun expandUserHome(path: String): String =
    if (path == "~" || path.startsWith("~/") || path.startsWith("~\\")) SystemProperties.getUserHome() + path.substring(1) else path

  @JvmStatic
  fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar).replace('\\', File.separatorChar)

  /** Deletes a file or a folder with its contents; a missing path is no error. */
  @OptIn(ExperimentalPathApi::class)
  @JvmStatic
  fun delete(path: Path) {
    if (Files.isDirectory(path)) path.deleteRecursively() else Files.deleteIfExists(path)
  }
}
