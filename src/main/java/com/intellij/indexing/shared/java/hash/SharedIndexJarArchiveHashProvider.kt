/*
 * For a file inside a jar, derives an indexed hash from the SHA-1 of the archive on disk followed
 * by the entry's path inside that archive. Files outside a JarFileSystem, entries whose root or
 * local archive cannot be resolved, and archives that are directories give null.
 */
package com.intellij.indexing.shared.java.hash

import com.intellij.codeWithMe.ClientId
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHash
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.util.indexing.IndexedFile
import com.intellij.util.indexing.IndexedHashesSupport

/**
 * A missing service is reported with its classloader and client id.
 */
private fun getHashProvider() : SharedIndexArchiveFileHashStore {
  val itemClass = SharedIndexArchiveFileHashStore::class.java
  return ApplicationManager.getApplication().getService(itemClass) ?: throw RuntimeException("Cannot find service ${itemClass.name} (classloader=${itemClass.classLoader}, client=${ClientId.currentOrNull})")
}

class SharedIndexJarArchiveHashProvider : SharedIndexContentHashProvider {
  /**
   * The service is looked up once, so constructing the provider throws if it is absent.
   */
  private val hasher = getHashProvider()

  override fun getInfo(): SharedIndexContentHash {
    return SharedIndexJarArchiveHash
  }

  override fun computeHash(content: IndexedFile): ByteArray? {
    val file = content.file
    val system = file.fileSystem
    if (system !is JarFileSystem) {
      return null
    }
    val archiveRoot = system.getRootByEntry(file) ?: return null
    // For an entry lib.jar!/org/A.class, relPath is org/A.class.
    val relPath = VfsUtil.getRelativeLocation(file, archiveRoot) ?: return null

    val local = system.getLocalByEntry(file) ?: return null
    if (local.isDirectory) {
      return null
    }
    // A null hash, for example after a read error, gives null here too.
    val hash = hasher.getOrComputeValue(local) ?: return null
    // archive hash followed by the entry path inside the archive
    val input = hash.asBytes() + relPath.toByteArray()
    return IndexedHashesSupport.calculateIndexedHash(content, input)
  }
}
