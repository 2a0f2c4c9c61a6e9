package com.intellij.profiler.ultimate.async.extractor

import com.intellij.openapi.util.io.FileUtil
import java.io.File
import java.io.FileInputStream

/**
 * Extracts from a local file, reusing it in place when possible and copying it otherwise.
 */
internal class LazyCachingExtractorFromFile(file: File, extraFile: File? = null, postProcessor: ((File) -> Unit)? = null) :
  AbstractLazyCachingExtractor<File>(file, extraFile, postProcessor) {

  init {
    // Only the simple name is checked here; spaces elsewhere in the path are handled by copying in
    // extract.
    require(!fileName(file).contains(" ")) { "Library simple file name should not contain spaces: ${file.absolutePath}" }
    if (extraFile != null) {
      require(!fileName(extraFile).contains(" ")) { "Library simple file name should not contain spaces: ${extraFile.absolutePath}" }
    }
  }

  override fun extract(libraryInfo: File, isExtra: Boolean, createDestination: () -> File): File {
    // The file can be used in place only if its path has no spaces and, for the extra library, it already is the destination
    if (!libraryInfo.absolutePath.contains(" ") && (!isExtra || FileUtil.filesEqual(libraryInfo, createDestination()))) {
      return libraryInfo
    }
    // Otherwise the file is copied by the base extractor to a destination from createDestination.
    return super.extract(libraryInfo, isExtra, createDestination)
  }

  override fun fileName(libraryInfo: File): String = libraryInfo.name

  override fun sourceStream(libraryInfo: File): FileInputStream = libraryInfo.inputStream()
}
