package com.intellij.indexing.shared.platform.impl

import com.intellij.util.indexing.ID
import com.intellij.util.indexing.IndexedFile
import com.intellij.util.indexing.impl.UpdatableIndex

/**
 * An index answering from its own data and, for files mapped to a shared chunk, from that chunk.
 */
class CompositeInvertedIndex<K, V, I>(private val indexId: ID<K, V>,
                                      baseIndex: UpdatableIndex<K, V, I>) : UpdatableIndex<K, V, I> by baseIndex {
  /**
   * Marks the file as indexed without reading its content when a shared chunk already holds this index's data for it.
   */
  fun tryIndexWithoutContent(inputId: Int, file: IndexedFile): Boolean {
    // -1 means the file has no content hash mapping for this index.
    val chunkId = FileContentHashIndex.getFileContentHashIndex(indexId).getAssociatedChunkId(inputId, file.file)
    // Needs both a mapped chunk and that chunk listing this index; otherwise the content has to be
    // indexed.
    return chunkId != -1 && SharedIndexChunkConfiguration.getInstance().hasSharedIndex(indexId, chunkId)
  }
}
