/*
 * Enumerates the native libraries by base file name, with the agent platforms each one is listed
 * for and a hasExtension flag; the enum holds only data.
 */
package com.intellij.profiler.ultimate.async.extractor

import java.util.EnumSet

enum class AsyncProfilerLibrary(internal val libraryName: String, internal val availablePlatforms: EnumSet<AgentPlatform>, internal val hasExtension: Boolean) {
  /**
   * ASYNC_PROFILER is the only entry listed for all six platforms named here.
   */
  ASYNC_PROFILER("libasyncProfiler", EnumSet.of(
    AgentPlatform.WINDOWS_X64,
    AgentPlatform.WINDOWS_AARCH64,
    AgentPlatform.LINUX_X64,
    AgentPlatform.LINUX_AARCH64,
    AgentPlatform.MACOS_X64,
    AgentPlatform.MACOS_M1), true),
  /**
   * JATTACH is the only entry with hasExtension false and the only one with no Windows platform.
   */
  JATTACH("jattach", EnumSet.of(
    AgentPlatform.LINUX_X64,
    AgentPlatform.LINUX_AARCH64,
    AgentPlatform.MACOS_X64,
    AgentPlatform.MACOS_M1), false),
  /**
   * DBGHELP, SYMSRV and JNI_SYMBOLS_RESOLVER are listed only for the two Windows platforms.
   */
  DBGHELP("dbghelp", EnumSet.of(
    AgentPlatform.WINDOWS_X64,
    AgentPlatform.WINDOWS_AARCH64), true),
  SYMSRV("symsrv", EnumSet.of(
    AgentPlatform.WINDOWS_X64,
    AgentPlatform.WINDOWS_AARCH64), true),
  JNI_SYMBOLS_RESOLVER("jniSymbolsResolver", EnumSet.of(
    AgentPlatform.WINDOWS_X64,
    AgentPlatform.WINDOWS_AARCH64), true)
}
