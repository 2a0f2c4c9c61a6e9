// Stand-in for the host platform's virtual file system records; file attributes are kept in memory.
package com.intellij.openapi.vfs.newvfs.persistent

import com.intellij.openapi.vfs.newvfs.FileAttribute
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

object FSRecords {
  private val attributes = ConcurrentHashMap<Pair<Int, String>, ByteArray>()

  @JvmStatic
  fun <T> readAttributeRawWithLock(fileId: Int, attribute: FileAttribute, reader: (ByteBuffer) -> T): T? {
    val bytes = attributes[fileId to attribute.id] ?: return null
    return reader(ByteBuffer.wrap(bytes).asReadOnlyBuffer())
  }

  /** The attribute is stored when the returned stream is closed. */
  @JvmStatic
  fun writeAttribute(fileId: Int, attribute: FileAttribute): DataOutputStream {
    val bytes = object : ByteArrayOutputStream() {
      override fun close() {
        attributes[fileId to attribute.id] = toByteArray()
      }
    }
    return DataOutputStream(bytes)
  }
}
