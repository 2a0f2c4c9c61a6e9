/*
 * Tracks shared index chunks for the whole application. Registering a downloaded archive reads its
 * metadata once, gives it the next id and keeps it in memory, and attaching records which projects
 * use a chunk. Queries answer from the metadata's list of index names, so a chunk holds an index
 * only if that name is listed. Ids start at 1 and only go up, so -1, the mapping's "no chunk",
 * never matches.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.util.zipFs.UncompressedZipFileSystem
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.IndexedFile
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The shared index chunks known to the application and the projects they are attached to.
 */
interface SharedIndexChunkConfiguration {
  fun hasSharedIndex(indexId: ID<*, *>, chunkId: Int): Boolean

  /**
   * With attachedOnly, only chunks attached to at least one project count.
   */
  fun hasAnyChunk(attachedOnly: Boolean): Boolean

  /**
   * Attaches a known chunk to [project].
   * @return the indexes the chunk supplies, empty for an unknown chunk
   */
  fun attachExistingChunk(chunkId: Int, project: Project): Collection<ID<*, *>>

  fun isSharedIndexAcceptable(indexId: ID<*, *>, chunkId: Int, file: IndexedFile): Boolean

  companion object {
    @JvmStatic
    fun getInstance(): SharedIndexChunkConfiguration =
      ApplicationManager.getApplication().service<SharedIndexChunkConfiguration>()
  }
}

class SharedIndexChunkConfigurationImpl : SharedIndexChunkConfiguration {
  /**
   * Projects are kept in a concurrent set, so attaching the same project twice leaves one entry.
   */
  private class Chunk(val file: Path, val metadata: SharedIndexMetadata) {
    val projects: MutableSet<Project> = ConcurrentHashMap.newKeySet()
  }

  private val chunks = ConcurrentHashMap<Int, Chunk>()
  private val nextChunkId = AtomicInteger(1)

  /**
   * Opens a downloaded shared index archive as a chunk.
   * @return the new chunk's id
   */
  fun registerChunk(file: Path): Int {
    // The archive is closed as soon as the metadata is read; without metadata this throws before
    // an id is taken.
    val metadata = UncompressedZipFileSystem.create(file).use { SharedIndexMetadata.readSharedIndexMetadata(it.rootDirectory) }
                   ?: throw IOException("No shared index metadata in $file")
    // The counter lives only in memory, so ids start again at 1 in every run.
    val chunkId = nextChunkId.getAndIncrement()
    chunks[chunkId] = Chunk(file, metadata)
    return chunkId
  }

  override fun hasSharedIndex(indexId: ID<*, *>, chunkId: Int): Boolean =
    chunks[chunkId]?.metadata?.indexes?.contains(indexId.name) == true

  override fun hasAnyChunk(attachedOnly: Boolean): Boolean =
    if (attachedOnly) chunks.values.any { it.projects.isNotEmpty() } else chunks.isNotEmpty()

  override fun attachExistingChunk(chunkId: Int, project: Project): Collection<ID<*, *>> {
    val chunk = chunks[chunkId] ?: return emptyList()
    chunk.projects.add(project)
    // Index names that this IDE does not know are dropped.
    return chunk.metadata.indexes.mapNotNull { ID.findByName<Any, Any>(it) }
  }

  /**
   * A file that is no longer valid never takes its data from a chunk.
   */
  override fun isSharedIndexAcceptable(indexId: ID<*, *>, chunkId: Int, file: IndexedFile): Boolean =
    file.file.isValid && hasSharedIndex(indexId, chunkId)

  companion object {
    @JvmStatic
    fun getSharedIndexConfigurationRoot(): Path = PathManager.getIndexRoot().resolve("shared_indexes")
  }
}
