/*
 * Resolves filesystem paths for the async-profiler native libraries and helper binaries. A path
 * comes from a per-library system property when one is set. Otherwise a cached extractor, created
 * once per library and platform folder, provides a copy taken from the IDE lib folder or, if the
 * file is not there, from a resource in the jar that holds `AsyncProfiler`. Platform support is
 * checked before any extractor is built, and file names in the jar and in the lib folder follow
 * the same extension rules.
 */
package com.intellij.profiler.ultimate.async.extractor

import com.intellij.execution.ExecutionException
import com.intellij.execution.Platform
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.profiler.ultimate.async.ideaAsyncProfilerMessage
import one.profiler.AsyncProfiler
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.exists

/**
 * Provides paths to the async-profiler libraries.
 * Libraries are taken from the lib folder when present, otherwise extracted from the jar into temporary directories.
 * Extractors are cached per library and platform.
 */
object AsyncProfilerExtractor {

  /**
   * Resource path inside the jar, plus a class from that jar used to identify it.
   */
  data class LibraryInfo(val pathInJar: String, val classFromJar: Class<*>)

  /**
   * Keyed by "libraryName-platformName"; an extractor lives for the whole process, so its cached
   * copy is reused.
   */
  private val agentExtractors = ConcurrentHashMap<String, AbstractLazyCachingExtractor<*>>()
  val asyncProfilerInstance: AsyncProfiler?
    get() {
      val local = AgentPlatform.local()
      /**
       * Returns null for an unsupported local platform instead of throwing.
       */
      if (!AsyncProfilerLibrary.ASYNC_PROFILER.availablePlatforms.contains(local)) {
        return null
      }
      return AsyncProfiler.getInstance(getNativeAgentPath())
    }

  @Throws(ExecutionException::class)
  fun getLibraryForLocal(library: AsyncProfilerLibrary): LibraryInfo {
    return getLibrary(library, AgentPlatform.local())
  }

  @Throws(ExecutionException::class)
  private fun getLibrary(library: AsyncProfilerLibrary, agentPlatform: AgentPlatform): LibraryInfo {
    // Fails with a localized message naming the library and platform before any path is built.
    if (!library.availablePlatforms.contains(agentPlatform)) {
      throw ExecutionException(ideaAsyncProfilerMessage("idea.platform.unsupported.for.library.error.message",
                                                        library.libraryName, agentPlatform.readableName))
    }
    val pathInJar = binaryRelativePathInJar(library, agentPlatform)
    // The jar that holds the resource is identified by the `AsyncProfiler` class.
    return LibraryInfo(pathInJar, AsyncProfiler::class.java)
  }

  /**
   * A null platform resolves to the local machine through `AgentPlatform.from`.
   */
  fun fileNameWithExtension(library: AsyncProfilerLibrary,
                            platform: Platform?): String {
    return library.fileNameWithExtension(AgentPlatform.from(platform))
  }

  /**
   * Reading any of these getters may extract the library to disk.
   */
  val jattachPath: String
    get() = getLibraryPath(AsyncProfilerLibrary.JATTACH)
  val libDbghelpPath: String
    get() = getLibraryPath(AsyncProfilerLibrary.DBGHELP)
  val libJniSymbolsResolver: String
    get() = getLibraryPath(AsyncProfilerLibrary.JNI_SYMBOLS_RESOLVER)
  fun getNativeAgentPath(platform: Platform? = null): String {
    return getLibraryPath(AsyncProfilerLibrary.ASYNC_PROFILER, platform)
  }

  /**
   * Determines whether a specified library is available
   * for the current running IDE.
   *
   * @param lib Library to check for availability.
   * @return True, if the specified library is available.
   */
  fun isAvailableLocally(lib: AsyncProfilerLibrary): Boolean {
    return lib.availablePlatforms.contains(AgentPlatform.local())
  }

  @JvmStatic
  fun dbgHelpOption(): String? {
    // Only Windows gets the dbghelp option; reading the path here may trigger extraction of
    // DBGHELP together with SYMSRV.
    return if (SystemInfo.isWindows) {
      "dbghelppath=$libDbghelpPath"
    }
    else null
  }

  private fun binaryRelativePathInJar(library: AsyncProfilerLibrary, agentPlatform: AgentPlatform): String {
    // the library's jar keeps one folder per OS and CPU, and names the macOS library .so as well
    val osPart = when (agentPlatform) {
      AgentPlatform.LINUX_X64 -> "linux-x64"
      AgentPlatform.LINUX_AARCH64 -> "linux-arm64"
      else -> agentPlatform.platformName
    }
    // For a library with extension named N, MACOS_M1 yields "/macos/N.so" and LINUX_AARCH64 yields
    // "/linux-arm64/N.so".
    return "/$osPart/${library.fileNameWithExtension(agentPlatform).replace(".dylib", ".so")}"
  }

  private fun createExtractor(
    file: File?,
    libraryInfo: LibraryInfo,
    extraFile: File? = null,
    extraLibraryInfo: LibraryInfo? = null,
    postProcessor: ((File) -> Unit)? = null,
  ) = if (file != null)
    LazyCachingExtractorFromFile(file, extraFile, postProcessor)
  else
    LazyCachingExtractorFromJar(libraryInfo, extraLibraryInfo, postProcessor)

  private fun getExtractor(library: AsyncProfilerLibrary, platform: AgentPlatform): AbstractLazyCachingExtractor<*> {
    // If the lambda throws, e.g. for an unsupported platform, nothing is cached and the exception
    // reaches the caller. MACOS_X64 and MACOS_M1 share one key, which fits their identical jar and
    // lib paths.
    return agentExtractors.computeIfAbsent("${library.libraryName}-${platform.platformName}") { _ ->
      val file = findFileInLib(library, platform)
      val libraryInfo = getLibrary(library, platform)
      when (library) {
        AsyncProfilerLibrary.ASYNC_PROFILER,
        AsyncProfilerLibrary.JNI_SYMBOLS_RESOLVER ->
          createExtractor(file, libraryInfo)
        AsyncProfilerLibrary.JATTACH ->
          createExtractor(file, libraryInfo, postProcessor = { it.setExecutable(true) })
        AsyncProfilerLibrary.DBGHELP ->
          createExtractor(file, libraryInfo, findFileInLib(AsyncProfilerLibrary.SYMSRV, platform),
                          getLibrary(AsyncProfilerLibrary.SYMSRV, platform))
        // SYMSRV is only ever extracted as DBGHELP's companion, never on its own.
        AsyncProfilerLibrary.SYMSRV ->
          throw IllegalStateException("No extractor for ${library.libraryName}")
      }
    }
  }

  private fun getLibraryPath(library: AsyncProfilerLibrary, platform: Platform? = null): String {
    // A set system property wins and skips extraction entirely; libraries without a property name
    // always go through an extractor.
    val propertyPath = library.pathProperty?.let { System.getProperty(it) }
    return propertyPath ?: getExtractor(library, AgentPlatform.from(platform)).file.absolutePath
  }

  /**
   *
   * This method tries to find an `AsyncProfilerLibrary` file in the async-profiler folder
   * under the lib path. It searches for the library file based on the given `library`
   * type and target `agentPlatform`.
   *
   * @param library The `AsyncProfilerLibrary` to find.
   * @param agentPlatform The target `AgentPlatform` for the library.
   * @return The `File` representing the found library file, or `null` if the file is not found.
   */
  private fun findFileInLib(library: AsyncProfilerLibrary, agentPlatform: AgentPlatform): File? {
    return getLibPath()?.let { libFolder ->
      val archName = agentPlatform.archNameInLib
      val libraryName = library.fileNameWithExtension(agentPlatform)
      // For example, LINUX_X64 gives lib/async-profiler/amd64/N.so.
      val path = Path.of(libFolder, "async-profiler", archName, libraryName)
      // A missing file or an unknown lib path yields null, and the caller then falls back to the
      // jar.
      if (path.exists()) path else null
    }?.toFile()
  }
}

/**
 * Setting one of these system properties to a path makes that path be used instead of an extracted
 * copy.
 */
private const val PROFILER_AGENT_PATH_PROPERTY: String = "idea.async.profiler.agent.path"
private const val JATTACH_PATH_PROPERTY: String = "idea.async.profiler.jattach.path"
private const val DBGHELP_PATH_PROPERTY: String = "idea.async.profiler.dbghelp.path"
private const val JNI_SYMBOL_RESOLVER_PATH_PROPERTY: String = "idea.async.profiler.jniSymbolResolver.path"

private val AsyncProfilerLibrary.pathProperty: String?
  get() = when (this) {
    AsyncProfilerLibrary.ASYNC_PROFILER -> PROFILER_AGENT_PATH_PROPERTY
    AsyncProfilerLibrary.JATTACH -> JATTACH_PATH_PROPERTY
    AsyncProfilerLibrary.DBGHELP -> DBGHELP_PATH_PROPERTY
    AsyncProfilerLibrary.JNI_SYMBOLS_RESOLVER -> JNI_SYMBOL_RESOLVER_PATH_PROPERTY
    else -> null
  }

private fun AsyncProfilerLibrary.fileNameWithExtension(agentPlatform: AgentPlatform): String {
  // Libraries without an extension keep their bare name on every platform, OTHER_LOCAL included.
  if (!hasExtension) {
    return libraryName
  }
  return when (agentPlatform) {
    AgentPlatform.MACOS_X64, AgentPlatform.MACOS_M1 -> "$libraryName.dylib"
    AgentPlatform.LINUX_X64, AgentPlatform.LINUX_AARCH64 -> "$libraryName.so"
    AgentPlatform.WINDOWS_X64, AgentPlatform.WINDOWS_AARCH64 -> "$libraryName.dll"
    // OTHER_LOCAL has no known extension, so name building fails with the same
    // unsupported-platform message.
    AgentPlatform.OTHER_LOCAL -> throw IllegalStateException(ideaAsyncProfilerMessage("idea.platform.unsupported.for.library.error.message", libraryName, agentPlatform.readableName))
  }
}

// A null platform means the local one
private val AgentPlatform?.archNameInLib: String
  get() {
    return (this ?: AgentPlatform.local()).let { agentPlatform ->
      when (agentPlatform) {
        AgentPlatform.MACOS_X64, AgentPlatform.MACOS_M1 -> ""
        AgentPlatform.LINUX_X64, AgentPlatform.WINDOWS_X64 -> "amd64"
        AgentPlatform.LINUX_AARCH64, AgentPlatform.WINDOWS_AARCH64 -> "aarch64"
        // error() throws IllegalStateException, which propagates out of the path lookup.
        AgentPlatform.OTHER_LOCAL -> error("Unknown architecture for platform ${agentPlatform.readableName}")
      }
    }
  }

/**
 * Any failure to read the lib path becomes null, so the lookup falls back to the jar instead of
 * failing.
 */
private fun getLibPath(): String? = kotlin.runCatching { PathManager.getLibPath() }.getOrNull()
