package com.intellij.indexing.shared.platform.impl

import com.intellij.util.indexing.ID

/**
 * Names the index whose file-to-content-hash mapping is kept; [uniqueId] tells the indexes apart in the stored data.
 */
data class HashIndexKey(val indexName: String, val uniqueId: Int) {
  /**
   * Only the name is printed, so keys with the same name but different ids look alike.
   */
  override fun toString(): String = indexName

  companion object {
    @JvmStatic
    fun of(indexId: ID<*, *>): HashIndexKey = HashIndexKey(indexId.name, indexId.uniqueId)
  }
}
