// Stand-in for the host platform's immutable byte sequence.
package com.intellij.openapi.util.io

class ByteArraySequence(private val bytes: ByteArray) {
  fun toBytes(): ByteArray = bytes.copyOf()

  override fun equals(other: Any?): Boolean = other is ByteArraySequence && bytes.contentEquals(other.bytes)

  override fun hashCode(): Int = bytes.contentHashCode()
}
