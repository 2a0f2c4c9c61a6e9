/*
 * Wraps a download stream so that the byte count and SHA-256 digest cover every byte that passes
 * through, skipped bytes included.
 */
package com.intellij.indexing.shared.util

import com.google.common.hash.Hasher
import com.google.common.hash.Hashing
import java.io.FilterInputStream
import java.io.InputStream

/**
 * Counts the bytes read through it and feeds them to a SHA-256 hasher.
 */
internal class CountingInputStream(input: InputStream) : FilterInputStream(input) {
  var bytesRead: Long = 0L
    private set

  val hasher: Hasher = Hashing.sha256().newHasher()

  override fun read(): Int {
    val b = super.read()
    if (b >= 0) {
      bytesRead++
      hasher.putByte(b.toByte())
    }
    return b
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    val n = super.read(b, off, len)
    if (n > 0) {
      bytesRead += n
      hasher.putBytes(b, off, n)
    }
    return n
  }

  /**
   * Skipping reads through a buffer instead of delegating, so skipped bytes are still counted and
   * hashed; at end of stream it stops and returns fewer than n.
   */
  override fun skip(n: Long): Long {
    val buffer = ByteArray(8192)
    var skipped = 0L
    while (skipped < n) {
      val r = read(buffer, 0, minOf(buffer.size.toLong(), n - skipped).toInt())
      if (r < 0) break
      skipped += r
    }
    return skipped
  }

  /**
   * Reset would feed the same bytes to the hasher again, so mark is reported as unsupported.
   */
  override fun markSupported(): Boolean = false
}
