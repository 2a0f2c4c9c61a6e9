package com.intellij.indexing.shared.download

import org.tukaani.xz.XZInputStream
import java.io.InputStream

/**
 * How a shared index file is packed on the server.
 */
enum class SharedIndexCompression {
  NONE {
    // NONE returns the same stream, so closing the result closes the input.
    override fun createUnpackingStream(input: InputStream): InputStream = input
  },
  XZ {
    override fun createUnpackingStream(input: InputStream): InputStream = XZInputStream(input)
  };

  abstract fun createUnpackingStream(input: InputStream): InputStream
}
