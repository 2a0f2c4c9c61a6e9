package com.intellij.indexing.shared.platform.hash

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.indexing.IndexedFile

/**
 * Names a way of hashing file contents; shared indexes built with one kind of hash are looked up with the same kind.
 */
abstract class SharedIndexContentHash(val id: String, val version: Int) {
  /**
   * Example: SharedIndexJarArchiveHash prints as jar-archive-entry:1.
   */
  override fun toString(): String = "$id:$version"
}

/**
 * Computes a content hash for files it knows how to hash, or null for the others.
 */
interface SharedIndexContentHashProvider {
  fun getInfo(): SharedIndexContentHash

  /**
   * Null means the file is not one this provider hashes.
   */
  fun computeHash(content: IndexedFile): ByteArray?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<SharedIndexContentHashProvider> =
      ExtensionPointName("com.intellij.indexing.shared.contentHashProvider")
  }
}
