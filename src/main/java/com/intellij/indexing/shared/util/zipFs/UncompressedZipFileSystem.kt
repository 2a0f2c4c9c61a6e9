/*
 * Opens an archive file as a read-only NIO zip file system and exposes its single root. The caller
 * must close it, which closes the underlying file system.
 */
package com.intellij.indexing.shared.util.zipFs

import java.io.Closeable
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.ProviderNotFoundException
import java.util.zip.ZipException

/**
 * A read-only view of a shared index archive, whose entries are stored without compression.
 */
class UncompressedZipFileSystem private constructor(private val fileSystem: FileSystem) : Closeable {
  val rootDirectory: Path
    get() = fileSystem.rootDirectories.first()

  override fun close() {
    fileSystem.close()
  }

  companion object {
    @JvmStatic
    fun create(file: Path): UncompressedZipFileSystem =
      try {
        UncompressedZipFileSystem(FileSystems.newFileSystem(file))
      }
      catch (e: ProviderNotFoundException) {
        // A file that no provider can open is reported as a ZipException, which is still an
        // IOException for callers.
        throw ZipException("$file is not a zip archive")
      }
  }
}
