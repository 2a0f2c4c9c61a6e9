package com.intellij.indexing.shared.platform.impl

import com.intellij.util.io.KeyDescriptor
import java.io.DataInput
import java.io.DataOutput

/**
 * The layout of a content hash id: the shared index chunk in the high 32 bits, the hash's number inside that chunk in the low ones.
 */
object FileContentHashIndexExtension {
  @JvmField
  val HASH_ID_DESCRIPTOR: KeyDescriptor<Long> = object : KeyDescriptor<Long> {
    override fun save(out: DataOutput, value: Long) = out.writeLong(value)

    override fun read(input: DataInput): Long = input.readLong()
  }

  /**
   * Example: chunk 2 and hash 5 give 0x0000000200000005. The mask keeps a negative hashInChunk
   * from filling the high bits.
   */
  @JvmStatic
  fun getHashId(chunkId: Int, hashInChunk: Int): Long = (chunkId.toLong() shl 32) or (hashInChunk.toLong() and 0xFFFFFFFFL)

  /**
   * The unsigned shift returns the chunk id unchanged even when its top bit is set.
   */
  @JvmStatic
  fun getChunkId(hashId: Long): Int = (hashId ushr 32).toInt()
}
