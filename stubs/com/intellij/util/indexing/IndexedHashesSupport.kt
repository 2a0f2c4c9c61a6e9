// Stand-in for the host platform's indexed content hash: SHA-1 of the given bytes.
package com.intellij.util.indexing

import java.security.MessageDigest

object IndexedHashesSupport {
  @JvmStatic
  @Suppress("UNUSED_PARAMETER")
  fun calculateIndexedHash(file: IndexedFile, contentHash: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-1").digest(contentHash)
}
