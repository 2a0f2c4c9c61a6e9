// Stand-in for the host platform's PATH look-up.
package com.intellij.execution.configurations

import java.io.File

object PathEnvironmentVariableUtil {
  /** The first executable [name] in the folders of PATH, or null. */
  @JvmStatic
  fun findInPath(name: String): File? =
    System.getenv("PATH").orEmpty().split(File.pathSeparatorChar).filter { it.isNotEmpty() }
      .map { File(it, name) }.firstOrNull { it.isFile && it.canExecute() }
}
