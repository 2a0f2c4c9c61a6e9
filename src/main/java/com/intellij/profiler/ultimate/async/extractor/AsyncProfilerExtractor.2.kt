package com.intellij.profiler.ultimate.async.extractor

import com.intellij.openapi.application.PathManager
import com.intellij.profiler.ultimate.async.ideaAsyncProfilerMessage

private const val PROFILER_AGENT_PATH_PROPERTY: String = "idea.async.profiler.agent.path"
private const val JATTACH_PATH_PROPERTY: String = "idea.async.profiler.jattach.path"
private const val DBGHELP_PATH_PROPERTY: String = "idea.async.profiler.dbghelp.path"
private const val JNI_SYMBOL_RESOLVER_PATH_PROPERTY: String = "idea.async.profiler.jniSymbolResolver.path"

/**
 * Only libraries listed here can be relocated by a system property; SYMSRV falls to the else
 * branch and gets null.
 */
private fun AsyncProfilerLibrary.getPathProperty(): String? {
  return when (this) {
    AsyncProfilerLibrary.ASYNC_PROFILER -> PROFILER_AGENT_PATH_PROPERTY
    AsyncProfilerLibrary.JATTACH -> JATTACH_PATH_PROPERTY
    AsyncProfilerLibrary.DBGHELP -> DBGHELP_PATH_PROPERTY
    AsyncProfilerLibrary.JNI_SYMBOLS_RESOLVER -> JNI_SYMBOL_RESOLVER_PATH_PROPERTY
    else -> null
  }
}

/**
 * Libraries without an extension keep their bare name on every platform, so JATTACH never reaches
 * the OTHER_LOCAL error.
 */
private fun AsyncProfilerLibrary.fileNameWithExtension(agentPlatform: AgentPlatform): String {
  if (!hasExtension) {
    return libraryName
  }
  return when (agentPlatform) {
    AgentPlatform.MACOS_X64, AgentPlatform.MACOS_M1 -> "$libraryName.dylib"
    AgentPlatform.LINUX_X64, AgentPlatform.LINUX_AARCH64 -> "$libraryName.so"
    AgentPlatform.WINDOWS_X64, AgentPlatform.WINDOWS_AARCH64 -> "$libraryName.dll"
    // OTHER_LOCAL has no known library suffix, so asking for a file name there fails instead of
    // guessing one.
    AgentPlatform.OTHER_LOCAL -> throw IllegalStateException(ideaAsyncProfilerMessage("idea.platform.unsupported.for.library.error.message", libraryName, agentPlatform.readableName))
  }
}

// A null platform means the local one
private val AgentPlatform?.archNameInLib: String
  get() {
    // macOS maps to an empty architecture name, while Linux and Windows share "amd64" or "aarch64"
    // per CPU.
    return (this ?: AgentPlatform.local()).let { agentPlatform ->
      when (agentPlatform) {
        AgentPlatform.MACOS_X64, AgentPlatform.MACOS_M1 -> ""
        AgentPlatform.LINUX_X64, AgentPlatform.WINDOWS_X64 -> "amd64"
        AgentPlatform.LINUX_AARCH64, AgentPlatform.WINDOWS_AARCH64 -> "aarch64"
        AgentPlatform.OTHER_LOCAL -> error("Unknown architecture for platform ${agentPlatform.readableName}")
      }
    }
  }

/**
 * Failure to resolve the lib path yields null rather than propagating the exception.
 */
private fun getLibPath(): String? = kotlin.runCatching { PathManager.getLibPath() }.getOrNull()
