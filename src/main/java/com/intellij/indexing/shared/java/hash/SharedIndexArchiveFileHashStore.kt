/*
 * An application service that caches a SHA-1 hash for each local archive file. Each hash is
 * computed by streaming the file through a DiskQueryRelay in 256 KiB chunks, with cancellation
 * checks along the way.
 */
package com.intellij.indexing.shared.java.hash

import com.google.common.hash.HashCode
import com.google.common.hash.Hashing
import com.intellij.indexing.shared.util.VirtualFileCache
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.vfs.DiskQueryRelay
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.inputStream

@Service
internal class SharedIndexArchiveFileHashStore : VirtualFileCache<HashCode>(false) {

  override fun dispose() {
  }

  override fun computeValue(file: VirtualFile): HashCode? {
    // These files get a null value and are never read.
    if (!file.isValid || file.isDirectory || file !is VirtualFileWithId) {
      return null
    }

    return hashCalculator.accessDiskWithCheckCanceled(file.toNioPath())
  }

  private companion object {
    private val log = Logger.getInstance(SharedIndexArchiveFileHashStore::class.java)
    private val hashCalculator = DiskQueryRelay<Path, HashCode>{ path: Path ->
      val hash = Hashing.sha1().newHasher()
      val buff = ByteArray (256 * 1024)
      try {
        path.inputStream().use {
          while (true) {
            val sz = it.read(buff)
            // Checking after every chunk lets a long read of a large archive be cancelled.
            ProgressManager.checkCanceled()
            // read returns -1 at end of stream, so the loop ends there.
            if (sz <= 0) {
              break
            }
            hash.putBytes(buff, 0, sz)
          }
        }
      } catch (e:IOException) {
        log.info(e)
        return@DiskQueryRelay null
      }
      hash.hash()
    }
  }
}
