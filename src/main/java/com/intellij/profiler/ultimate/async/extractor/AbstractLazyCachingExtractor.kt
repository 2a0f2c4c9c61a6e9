/*
 * Keeps one extracted copy of a library on disk and returns it through `file`. The copy is made
 * again from `sourceStream` when it was never made, was deleted, or its modification time differs
 * from the one recorded after the last copy. Subclasses supply the file name and the source. An
 * optional extra library is copied into the same folder, and an optional post-processor runs on
 * the main copy.
 */
package com.intellij.profiler.ultimate.async.extractor

import com.intellij.openapi.util.io.FileUtil
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Lazily cache extracted files.
 * The file is extracted again when the cached copy is missing or was modified.
 */
abstract class AbstractLazyCachingExtractor<T>(
  private val libraryInfo: T,
  private val extraLibraryInfo: T? = null,
  private val postProcessor: ((File) -> Unit)? = null,
) {
  /**
   * Assigned only after a whole extraction succeeds, so a failed attempt leaves the previous copy
   * (or none) in place.
   */
  private lateinit var extractedFile: File
  /**
   * Modification time read right after extraction; any later change to the file on disk triggers a
   * fresh copy.
   */
  private var lastModified = -1L

  abstract fun fileName(libraryInfo: T): String
  abstract fun sourceStream(libraryInfo: T): InputStream

  /**
   * Synchronized so that concurrent readers cannot extract the same library twice at once.
   */
  @get:Synchronized
  val file: File
    get() {
      if (!::extractedFile.isInitialized || !extractedFile.exists() || extractedFile.lastModified() != lastModified) {
        var extracted: File? = null
        try {
          // Each re-extraction creates a new temp folder, so an earlier copy is never overwritten
          // in place.
          extracted = extract(libraryInfo, false) { createTempFile(fileName(libraryInfo)) }
          if (extraLibraryInfo != null) {
            // the extra library is placed next to the main one
            extract(extraLibraryInfo, true) {
              extracted!!.parentFile.resolve(fileName(extraLibraryInfo))
            }
          }
          postProcessor?.let { it(extracted) }
          extractedFile = extracted
          lastModified = extracted.lastModified()
        }
        catch (e: Exception) {
          LOG.error(e)
          throw Exception("Internal error: can't extract file '${extracted?.absolutePath}'", e)
        }
      }
      return extractedFile
    }

  /**
   * Copies the whole stream into the destination, replacing an existing file, and closes the
   * stream even if the copy fails.
   */
  protected open fun extract(libraryInfo: T, isExtra: Boolean, createDestination: () -> File): File {
    val destination = createDestination()
    sourceStream(libraryInfo).use { ins ->
      Files.copy(ins, destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
    return destination
  }

  /**
   * Dots become underscores in the folder name, e.g. "a.so" gives a folder prefixed
   * "idea_a_so_temp_folder". The folder is flagged for deletion on exit.
   */
  private fun createTempFile(name: String): File {
    val fileNameForFolder = name.replace('.', '_')
    val tempFolder = FileUtil.createTempDirectory("idea_${fileNameForFolder}_temp_folder", "", true)
    return FileUtil.createTempFile(tempFolder, name, null)
  }
}
