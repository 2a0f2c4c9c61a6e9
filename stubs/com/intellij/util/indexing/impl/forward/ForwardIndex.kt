// Stand-in for the host platform's forward index (input id -> serialized data) and its serialization helpers.
package com.intellij.util.indexing.impl.forward

import com.intellij.openapi.util.io.ByteArraySequence
import com.intellij.util.io.DataExternalizer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream

interface ForwardIndex<Key, Value> : Closeable {
  fun get(key: Key): Value?

  fun put(key: Key, value: Value?)

  fun force()

  fun isDirty(): Boolean

  fun clear()

  fun isClosed(): Boolean
}

object AbstractForwardIndexAccessor {
  @JvmStatic
  fun <T> serializeKeyToByteSeq(key: T, externalizer: DataExternalizer<T>, sizeHint: Int): ByteArraySequence {
    val bytes = ByteArrayOutputStream(sizeHint)
    DataOutputStream(bytes).use { externalizer.save(it, key) }
    return ByteArraySequence(bytes.toByteArray())
  }

  @JvmStatic
  fun <T> deserializeFromByteSeq(bytes: ByteArraySequence?, externalizer: DataExternalizer<T>): T? {
    if (bytes == null) return null
    return DataInputStream(ByteArrayInputStream(bytes.toBytes())).use { externalizer.read(it) }
  }
}
