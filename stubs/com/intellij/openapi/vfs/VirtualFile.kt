// Stand-in for the host platform's virtual files, backed by the local file system.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val path: String
  abstract val isDirectory: Boolean
  abstract val isValid: Boolean
  abstract val parent: VirtualFile?
  abstract val children: Array<VirtualFile>
  abstract val length: Long
  abstract val timeStamp: Long
  abstract val fileSystem: VirtualFileSystem
  abstract fun contentsToByteArray(): ByteArray
  abstract fun getOutputStream(requestor: Any?): OutputStream

  open val inputStream: InputStream get() = contentsToByteArray().inputStream()
  /**
   * Always true in this stub, unlike the platform's local files, which report whether the file can
   * be written.
   */
  open val isWritable: Boolean get() = true
  /**
   * Equals timeStamp here, whereas the platform keeps a separate stamp that grows with each change
   * of the file.
   */
  open val modificationStamp: Long get() = timeStamp
  open val url: String get() = fileSystem.protocol + "://" + path
  /**
   * The '/'-separated path here, whereas the platform's local files give the path with the
   * system's separators.
   */
  open val presentableUrl: String get() = path
  open val presentableName: String get() = name
  val extension: String? get() = name.lastIndexOf('.').takeIf { it >= 0 }?.let { name.substring(it + 1) }
  val nameWithoutExtension: String get() = name.lastIndexOf('.').takeIf { it > 0 }?.let { name.substring(0, it) } ?: name

  fun exists(): Boolean = isValid

  open val fileType: com.intellij.openapi.fileTypes.FileType
    get() = com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByFileName(name)

  open fun toNioPath(): Path = Path.of(path)

  fun findChild(name: String): VirtualFile? = children.firstOrNull { it.name == name }

  fun setBinaryContent(content: ByteArray) {
    getOutputStream(null).use { it.write(content) }
  }

  /**
   * Does nothing in this stub, whose files read the disk on each access, unlike the platform,
   * which rescans the disk.
   */
  fun refresh(asynchronous: Boolean, recursive: Boolean) = Unit

  override fun toString(): String = url
  override fun equals(other: Any?): Boolean = other is VirtualFile && other.javaClass == javaClass && other.url == url
  override fun hashCode(): Int = url.hashCode()
}

abstract class VirtualFileSystem {
  abstract val protocol: String
  abstract fun findFileByPath(path: String): VirtualFile?
}

/** The local disk; files exist as long as their paths do. */
open class LocalFileSystem : VirtualFileSystem() {
  override val protocol: String = "file"

  override fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))
  fun findFileByNioFile(file: Path): VirtualFile? = if (Files.exists(file)) LocalFile(file.toAbsolutePath().normalize()) else null
  fun findFileByIoFile(file: java.io.File): VirtualFile? = findFileByNioFile(file.toPath())

  private inner class LocalFile(private val file: Path) : VirtualFile(), VirtualFileWithId {
    override val id: Int get() = VirtualFileWithId.idOf(path)
    override val name: String get() = file.fileName?.toString() ?: file.toString()
    override val path: String get() = file.toString().replace('\\', '/')
    override val isDirectory: Boolean get() = Files.isDirectory(file)
    override val isValid: Boolean get() = Files.exists(file)
    override val parent: VirtualFile? get() = file.parent?.let { LocalFile(it) }
    override val children: Array<VirtualFile>
      get() = if (isDirectory) Files.list(file).use { s -> s.sorted().map { LocalFile(it) as VirtualFile }.toList().toTypedArray() } else emptyArray()
    override val length: Long get() = Files.size(file)
    override val timeStamp: Long get() = Files.getLastModifiedTime(file).toMillis()
    override val fileSystem: VirtualFileSystem get() = this@LocalFileSystem
    override fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)
    override fun getOutputStream(requestor: Any?): OutputStream = Files.newOutputStream(file)
    override fun toNioPath(): Path = file
  }

  companion object {
    private val INSTANCE = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = INSTANCE
  }
}
