/*
 * Reads and decodes the JSON metadata file at an archive root. A missing file gives null, while a
 * file that exists but is malformed fails with IOException, so callers handle it like other read
 * errors.
 */
package com.intellij.indexing.shared.metadata

import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText

/**
 * The description stored as `metadata.json` at the root of a shared index archive.
 */
@Serializable
data class SharedIndexMetadata(
  val indexKind: String,
  val generationTime: Long,
  val indexes: List<String> = emptyList(),
) {
  companion object {
    const val METADATA_FILE_NAME: String = "metadata.json"

    /**
     * Unknown keys are skipped, so files with extra fields still decode; indexes defaults to empty
     * when it is absent.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @JvmStatic
    fun readSharedIndexMetadata(root: Path): SharedIndexMetadata? {
      val file = root.resolve(METADATA_FILE_NAME)
      if (!Files.isRegularFile(file)) return null
      return try {
        json.decodeFromString(serializer(), file.readText())
      }
      catch (e: SerializationException) {
        throw IOException("Malformed $file: ${e.message}", e)
      }
    }
  }
}
