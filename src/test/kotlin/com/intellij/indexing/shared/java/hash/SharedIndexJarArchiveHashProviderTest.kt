/*
 * Checks the content-hash provider for files inside jars and the OS names of the index
 * infrastructure. The test builds real jars in a temporary directory and opens their entries
 * through JarFileSystem. It checks each entry's hash against one computed independently from the
 * jar's bytes and the entry path. The OS checks cover sorting, lookup regardless of case, and
 * detection of the current machine's OS on Linux.
 */
package com.intellij.indexing.shared.java.hash

import com.google.common.hash.Hashing
import com.intellij.indexing.shared.platform.api.IndexInfrastructureOs
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashProvider
import com.intellij.launcher.Host
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.IndexedFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** The jar-entry content hash and the OS names of the index infrastructure. */
class SharedIndexJarArchiveHashProviderTest {
  /**
   * Reading Host.application makes the application exist before any test uses extension points or
   * virtual file systems.
   */
  init {
    Host.application
  }

  /**
   * A minimal IndexedFile that carries only the file.
   */
  private fun indexed(file: VirtualFile) = object : IndexedFile {
    override val file: VirtualFile = file
  }

  /**
   * Overwrites the jar with exactly the given entries, each holding the bytes of its text.
   */
  private fun writeJar(jar: Path, vararg entries: Pair<String, String>) {
    ZipOutputStream(Files.newOutputStream(jar)).use { zip ->
      for ((name, text) in entries) {
        zip.putNextEntry(ZipEntry(name))
        zip.write(text.toByteArray())
        zip.closeEntry()
      }
    }
  }

  /**
   * Takes the SHA-1 of the whole jar's bytes (20 bytes), then the SHA-1 of those 20 bytes followed
   * by the entry path's bytes.
   */
  private fun expected(jar: Path, entry: String): ByteArray {
    val jarHash = Hashing.sha1().hashBytes(Files.readAllBytes(jar)).asBytes()
    return Hashing.sha1().hashBytes(jarHash + entry.toByteArray()).asBytes()
  }

  @Test
  fun `a jar entry is hashed as the jar's SHA-1 plus its path, recomputed when the jar changes`() {
    // Exactly one registered content-hash extension must be of this type.
    val provider = SharedIndexContentHashProvider.EP_NAME.extensionList.filterIsInstance<SharedIndexJarArchiveHashProvider>().single()
    assertSame(SharedIndexJarArchiveHash, provider.getInfo())
    val jar = Files.createTempDirectory("shared-index-jar").resolve("lib.jar")
    writeJar(jar, "a/B.class" to "one", "a/C.class" to "one")
    val b = JarFileSystem.getInstance().findFileByPath("$jar!/a/B.class")!!
    val c = JarFileSystem.getInstance().findFileByPath("$jar!/a/C.class")!!

    assertArrayEquals(expected(jar, "a/B.class"), provider.computeHash(indexed(b)))
    // Both entries hold "one", yet their hashes differ because the path is part of the input.
    assertFalse(provider.computeHash(indexed(b)).contentEquals(provider.computeHash(indexed(c))), "same content, other path")
    // The jar file itself, seen through the local file system, gets null.
    assertNull(provider.computeHash(indexed(LocalFileSystem.getInstance().findFileByNioFile(jar)!!)), "not a jar entry")

    // Rewriting the jar changes its bytes, and the same entry's hash follows the new jar.
    writeJar(jar, "a/B.class" to "two, longer")
    assertArrayEquals(expected(jar, "a/B.class"), provider.computeHash(indexed(b)))
  }

  @Test
  fun `OS names are sorted, found whatever their case, and this machine's OS is known`() {
    // Names come sorted, lookup ignores case, and an unknown name gives null. getOs is checked
    // only when this machine runs Linux.
    assertEquals(listOf("linux", "mac", "windows"), IndexInfrastructureOs.textValues().toList())
    assertEquals(IndexInfrastructureOs.windows, IndexInfrastructureOs.find("WINDOWS"))
    assertNull(IndexInfrastructureOs.find("solaris"))
    if (System.getProperty("os.name").lowercase().startsWith("linux")) assertEquals(IndexInfrastructureOs.linux, IndexInfrastructureOs.getOs())
  }
}
