// Stand-in for the host platform's jar file system: entries of jars on the local disk, paths like `/a/lib.jar!/p/C.class`.
package com.intellij.openapi.vfs

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

class JarFileSystem private constructor() : VirtualFileSystem() {
  override val protocol: String = "jar"

  override fun findFileByPath(path: String): VirtualFile? {
    val jarPath = path.substringBefore(SEPARATOR)
    val entryPath = path.substringAfter(SEPARATOR, "").trim('/')
    if (!Files.isRegularFile(Path.of(jarPath))) return null
    val entry = JarEntryFile(jarPath, entryPath)
    return if (entry.isValid) entry else null
  }

  fun getRootByEntry(entry: VirtualFile): VirtualFile? = (entry as? JarEntryFile)?.let { JarEntryFile(it.jarPath, "") }

  fun getLocalByEntry(entry: VirtualFile): VirtualFile? =
    (entry as? JarEntryFile)?.let { LocalFileSystem.getInstance().findFileByPath(it.jarPath) }

  private inner class JarEntryFile(val jarPath: String, val entryPath: String) : VirtualFile() {
    private fun <T> zip(block: (ZipFile) -> T): T = ZipFile(jarPath).use(block)

    override val name: String get() = if (entryPath.isEmpty()) Path.of(jarPath).fileName.toString() else entryPath.substringAfterLast('/')
    override val path: String get() = "$jarPath$SEPARATOR$entryPath"
    override val isDirectory: Boolean get() = entryPath.isEmpty() || zip { z -> z.getEntry("$entryPath/") != null || z.getEntry(entryPath) == null }
    override val isValid: Boolean
      get() = Files.isRegularFile(Path.of(jarPath)) && (entryPath.isEmpty() || zip { z ->
        z.getEntry(entryPath) != null || z.stream().anyMatch { it.name.startsWith("$entryPath/") }
      })
    override val parent: VirtualFile? get() = if (entryPath.isEmpty()) null else JarEntryFile(jarPath, entryPath.substringBeforeLast('/', ""))
    override val children: Array<VirtualFile>
      get() = zip { z ->
        val prefix = if (entryPath.isEmpty()) "" else "$entryPath/"
        z.stream().map { it.name.removePrefix(prefix).trimEnd('/') }.filter { it.isNotEmpty() }
          .map { prefix + it.substringBefore('/') }.distinct().map { JarEntryFile(jarPath, it) as VirtualFile }.toList().toTypedArray()
      }
    override val length: Long get() = zip { z -> z.getEntry(entryPath)?.size ?: 0L }
    /**
     * Every entry gets the jar file's own modification time here, whereas the platform reports
     * each entry's time as stored in the archive.
     */
    override val timeStamp: Long get() = Files.getLastModifiedTime(Path.of(jarPath)).toMillis()
    override val fileSystem: VirtualFileSystem get() = this@JarFileSystem
    override fun contentsToByteArray(): ByteArray = zip { z -> z.getInputStream(z.getEntry(entryPath)).use { it.readBytes() } }
    /**
     * isWritable is inherited as true here, whereas the platform's jar entries report false.
     */
    override fun getOutputStream(requestor: Any?): OutputStream = throw UnsupportedOperationException("Jar entries are read-only")
  }

  companion object {
    const val SEPARATOR: String = "!/"
    private val INSTANCE = JarFileSystem()

    @JvmStatic
    fun getInstance(): JarFileSystem = INSTANCE
  }
}
