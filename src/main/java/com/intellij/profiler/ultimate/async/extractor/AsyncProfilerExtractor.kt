package com.intellij.profiler.ultimate.async.extractor

import com.intellij.execution.ExecutionException
import com.intellij.execution.Platform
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

  data class LibraryInfo(val pathInJar: String, val classFromJar: Class<*>)

  /**
   * Keyed by "<libraryName>-<platformName>", so the two macOS entries share one extractor.
   */
  private val agentExtractors = ConcurrentHashMap<String, AbstractLazyCachingExtractor<*>>()
  val asyncProfilerInstance: AsyncProfiler?
    get() {
      val local = AgentPlatform.local()
      /**
       * Returns null instead of throwing when the local platform has no agent binary.
       */
      if (!AsyncProfilerLibrary.ASYNC_PROFILER.availablePlatforms.contains(local)) {
        return null
      }
      return AsyncProfiler.getLoadedInstanceOrLoadPath(getNativeAgentPath())
    }

  @Throws(ExecutionException::class)
  fun getLibraryForLocal(library: AsyncProfilerLibrary): LibraryInfo {
    return getLibrary(library, AgentPlatform.local())
  }

  @Throws(ExecutionException::class)
  private fun getLibrary(library: AsyncProfilerLibrary, agentPlatform: AgentPlatform): LibraryInfo {
    if (!library.availablePlatforms.contains(agentPlatform)) {
      throw ExecutionException(ideaAsyncProfilerMessage("idea.platform.unsupported.for.library.error.message",
                                                        library.libraryName, agentPlatform.readableName))
    }
    val pathInJar = binaryRelativePathInJar(library, agentPlatform)
    return LibraryInfo(pathInJar, AsyncProfiler::class.java)
  }

  fun fileNameWithExtension(library: AsyncProfilerLibrary,
                            platform: Platform?): String {
    return fileNameWithExtension(library, AgentPlatform.from(platform))
  }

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
    return if (SystemInfo.isWindows) {
      "dbghelppath=$libDbghelpPath"
    }
    else null
  }

  private fun binaryRelativePathInJar(library: AsyncProfilerLibrary, agentPlatform: AgentPlatform): String {
    val osPart = agentPlatform.platformName
    return "/binaries/$osPart/${fileNameWithExtension(library, agentPlatform)}"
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
    // computeIfAbsent caches the extractor, so the lib-folder lookup and the platform check run
    // once per key; if getLibrary throws, nothing is stored.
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
        AsyncProfilerLibrary.SYMSRV ->
          throw IllegalStateException("No extractor for ${library.libraryName}")
      }
    }
  }

  private fun getLibraryPath(library: AsyncProfilerLibrary, platform: Platform? = null): String {
    val propertyPath = library.pathProperty?.let { System.getProperty(it) }
    // A system property, when set, overrides both the lib folder and jar extraction, and is
    // returned without checking that it exists.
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
    return libPath?.let { libFolder ->
      val archName = getArchNameInLib(agentPlatform)
      val libraryName = fileNameWithExtension(library, agentPlatform)
      val path = Path.of(libFolder, "async-profiler", archName, libraryName)
      // A missing file yields null, which makes createExtractor fall back to extracting from the
      // jar.
      if (path.exists()) path else null
    }?.toFile()
  }
}
