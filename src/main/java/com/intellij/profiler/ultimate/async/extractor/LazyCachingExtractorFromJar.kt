/*
 * Supplies the jar-backed source for the lazy caching extractor, which names a library by the last
 * segment of its pathInJar and reads it as a class resource.
 */
package com.intellij.profiler.ultimate.async.extractor

import com.intellij.openapi.diagnostic.Logger
import com.intellij.profiler.ultimate.async.extractor.AsyncProfilerExtractor.LibraryInfo
import com.intellij.util.PathUtil
import java.io.File
import java.io.InputStream

/**
 * Internal logger shared across the module and keyed to this class.
 */
internal val LOG = Logger.getInstance(LazyCachingExtractorFromJar::class.java)

internal class LazyCachingExtractorFromJar(
  libraryInfo: LibraryInfo,
  extraLibraryInfo: LibraryInfo? = null,
  postProcessor: ((File) -> Unit)? = null
) :
  AbstractLazyCachingExtractor<LibraryInfo>(libraryInfo, extraLibraryInfo, postProcessor) {

  override fun fileName(libraryInfo: LibraryInfo): String {
    return PathUtil.getFileName(libraryInfo.pathInJar)
  }

  override fun sourceStream(libraryInfo: LibraryInfo): InputStream {
    // Destructuring relies on LibraryInfo declaring pathInJar first and classFromJar second.
    val (pathInJar, classFromJar) = libraryInfo
    // A missing resource raises IllegalArgumentException instead of returning null.
    return classFromJar.getResourceAsStream(pathInJar) ?: throw IllegalArgumentException("No such file: $pathInJar")
  }
}
