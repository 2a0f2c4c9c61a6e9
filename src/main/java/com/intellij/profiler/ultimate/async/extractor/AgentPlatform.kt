/*
 * Lists the OS and CPU pairs the profiler agent is built for, each with a folder name and a
 * readable label. It picks one either from a target `Platform` or from the machine the IDE runs
 * on.
 */
package com.intellij.profiler.ultimate.async.extractor

import com.intellij.execution.Platform
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.system.CpuArch

enum class AgentPlatform(val platformName: String, @NlsSafe val readableName: String) {
  WINDOWS_X64("windows", "Windows, x86_64"),
  WINDOWS_AARCH64("windows-aarch64", "Windows, aarch64"),
  LINUX_X64("linux", "Linux, x86_64"),
  LINUX_AARCH64("linux-aarch64", "Linux, aarch64"),
  MACOS_X64("macos", "Mac OS X, x86_64"),
  /**
   * Shares the folder name "macos" with MACOS_X64, so both resolve to the same paths.
   */
  MACOS_M1("macos", "Apple M1"),
  /**
   * Fallback for unmatched local machines; its label is built from the local OS name and
   * architecture.
   */
  OTHER_LOCAL("SystemInfo.OS_NAME", "${SystemInfo.OS_NAME}, ${SystemInfo.OS_ARCH}")
  ;

  companion object {
    /**
     * Remote targets are assumed to be x86_64: WINDOWS gives WINDOWS_X64, UNIX gives LINUX_X64,
     * and null means the local machine.
     */
    fun from(platform: Platform?): AgentPlatform {
      return when (platform) {
        null -> local()
        Platform.WINDOWS -> WINDOWS_X64
        Platform.UNIX -> LINUX_X64
      }
    }

    /**
     * Tests OS first, then CPU; any other pair, e.g. Linux on a 32-bit CPU, gives OTHER_LOCAL.
     */
    fun local() = when {
      SystemInfo.isWindows && CpuArch.isIntel64() -> WINDOWS_X64
      SystemInfo.isWindows && CpuArch.isArm64() -> WINDOWS_AARCH64
      SystemInfo.isLinux && CpuArch.isIntel64() -> LINUX_X64
      SystemInfo.isLinux && CpuArch.isArm64() -> LINUX_AARCH64
      SystemInfo.isMac && CpuArch.isIntel64() -> MACOS_X64
      SystemInfo.isMac && CpuArch.isArm64() -> MACOS_M1
      else -> OTHER_LOCAL
    }
  }
}
