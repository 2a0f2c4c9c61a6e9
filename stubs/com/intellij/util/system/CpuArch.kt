// Stand-in for the host platform's CPU architecture facts, from os.arch.
package com.intellij.util.system

enum class CpuArch {
  X86, X86_64, ARM32, ARM64, OTHER;

  companion object {
    private val arch = System.getProperty("os.arch").lowercase()

    @JvmStatic
    fun isIntel64(): Boolean = arch == "amd64" || arch == "x86_64"

    @JvmStatic
    fun isArm64(): Boolean = arch == "aarch64" || arch == "arm64"
  }
}
