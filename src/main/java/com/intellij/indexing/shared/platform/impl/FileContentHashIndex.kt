package com.intellij.indexing.shared.platform.impl

import com.intellij.openapi.util.io.ByteArraySequence
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.StorageUpdate
import com.intellij.util.indexing.impl.forward.AbstractForwardIndexAccessor
import com.intellij.util.indexing.impl.forward.ForwardIndex
import java.util.concurrent.ConcurrentHashMap

/**
 * Per index: which content hash id, and so which shared index chunk, each file is mapped to.
 */
class FileContentHashIndex private constructor(private val forwardIndex: ForwardIndex<Int, ByteArraySequence>) {
  fun getHashId(inputId: Int): Long? {
    // A file that was never mapped gives null.
    val serialized = forwardIndex.get(inputId) ?: return null
    return AbstractForwardIndexAccessor.deserializeFromByteSeq(serialized, FileContentHashIndexExtension.HASH_ID_DESCRIPTOR)
  }

  /**
   * @return the chunk that holds the indexed data of the file's content, or -1
   */
  @Suppress("UNUSED_PARAMETER")
  fun getAssociatedChunkId(inputId: Int, file: VirtualFile?): Int {
    val hashId = getHashId(inputId) ?: return -1
    // The chunk id is the high 32 bits of the stored hash id.
    return FileContentHashIndexExtension.getChunkId(hashId)
  }

  /**
   * Maps the file to [hashId], or removes its mapping when [hashId] is null, once the returned update runs.
   */
  fun mapInputAndPrepareUpdate(inputId: Int, hashId: Long?): StorageUpdate {
    // Serialized now, as an 8-byte Long; a null hashId stores null.
    val value = hashId?.let { AbstractForwardIndexAccessor.serializeKeyToByteSeq(it, FileContentHashIndexExtension.HASH_ID_DESCRIPTOR, 8) }
    // Nothing is written until the returned update runs.
    return StorageUpdate {
      forwardIndex.put(inputId, value)
      true
    }
  }

  companion object {
    private val indexes = ConcurrentHashMap<HashIndexKey, FileContentHashIndex>()

    /**
     * Versions are read once, before the first index of any kind is created.
     */
    init {
      AttrBasedFileContentHashForwardIndexWithSLRUCache.readVersions()
    }

    /**
     * One instance per index name and unique id, created on the first request; none is removed
     * here.
     */
    @JvmStatic
    fun getFileContentHashIndex(indexId: ID<*, *>): FileContentHashIndex =
      indexes.computeIfAbsent(HashIndexKey.of(indexId)) { FileContentHashIndex(AttrBasedFileContentHashForwardIndexWithSLRUCache(it)) }
  }
}
