/*
 * Tests the shared-index platform against a project opened in a temporary directory, with
 * idea.system.path pointed at a fresh temp directory before any instance exists. The first test
 * writes per-index hash IDs through FileContentHashIndex and maps 300 single-use files to push
 * entries out of its cache. It then flushes with force and clears one index's version. The second
 * test registers temporary index extensions and a chunk built by chunkFile, maps files to hash
 * IDs, and drives the indexing status processor to see which indexes a chunk supplies and which
 * mappings it wipes.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.launcher.Host
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.FileAttribute
import com.intellij.openapi.vfs.newvfs.persistent.FSRecords
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileBasedIndexInfrastructureExtension
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.IndexedFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.readLines
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The content-hash forward index and the indexing status processor. */
class SharedIndexPlatformTest {
  /**
   * Opened when each test instance is built; JUnit Jupiter's default lifecycle makes a new
   * instance, and so a new project, for each test method.
   */
  private val project = Host.openProject(Files.createTempDirectory("shared-index-platform"))

  /**
   * Looks up the content-hash index for the ID created from the given name; both tests reach their
   * per-index state only through this and FileContentHashIndex.getFileContentHashIndex.
   */
  private fun hashIndex(name: String) = FileContentHashIndex.getFileContentHashIndex(ID.create<Any, Any>(name))

  /**
   * Reads the raw bytes of the forward-index file attribute for a file and returns how many bytes
   * remain; the tests use only whether the result is null (no attribute written yet) or not.
   */
  private fun storedAttribute(fileId: Int): Int? =
    FSRecords.readAttributeRawWithLock(fileId, FileAttribute("file.content.hash.forward.multi.index", 1, false)) { it.remaining() }

  /**
   * Packs a chunk ID and a hash into one hash ID; getAssociatedChunkId later recovers the chunk
   * part, so hashId(3, 42) reads back as chunk 3.
   */
  private fun hashId(chunkId: Int, hash: Int) = FileContentHashIndexExtension.getHashId(chunkId, hash)

  @Test
  fun `the forward index keeps file hashes per index, writes them to the file attribute on eviction, and forgets them on clear`() {
    val first = hashIndex("shared.test.first")
    val second = hashIndex("shared.test.second")
    // File 1 gets a different hash ID in each index, so the asserts that follow show the indexes
    // don't share entries.
    first.mapInputAndPrepareUpdate(1, hashId(3, 42)).update()
    second.mapInputAndPrepareUpdate(1, hashId(4, 7)).update()
    assertEquals(3, first.getAssociatedChunkId(1, null))
    assertEquals(hashId(4, 7), second.getHashId(1))
    // File 2 was never mapped in this index, and an absent mapping reads as chunk -1.
    assertEquals(-1, first.getAssociatedChunkId(2, null))

    // file 1 was used twice and is protected; files used once are evicted from probation and written to their attribute
    for (fileId in 1000 until 1300) first.mapInputAndPrepareUpdate(fileId, hashId(5, fileId)).update()
    // At least file 1000 has been evicted and written to its attribute, while file 1 is still
    // cached, so it has none yet.
    assertNotNull(storedAttribute(1000))
    assertNull(storedAttribute(1))
    // An evicted entry is still readable; the value comes back from the attribute.
    assertEquals(hashId(5, 1000), first.getHashId(1000))

    // A second forward index built on the same key already reports dirty, so it sees the unflushed
    // entries written through hashIndex above.
    val firstForward = AttrBasedFileContentHashForwardIndexWithSLRUCache(HashIndexKey.of(ID.create<Any, Any>("shared.test.first")))
    assertTrue(firstForward.isDirty())
    // force writes the remaining cached entries to their attributes and clears the dirty flag;
    // afterwards file 1 has an attribute, and entries of both indexes and the last mapped file
    // still read back unchanged.
    firstForward.force()
    assertFalse(firstForward.isDirty())
    assertNotNull(storedAttribute(1))
    assertEquals(hashId(3, 42), first.getHashId(1))
    assertEquals(hashId(4, 7), second.getHashId(1))
    assertEquals(hashId(5, 1299), first.getHashId(1299))

    // clear invalidates only this index: its stored entries read as absent because the index's
    // recorded version moves on, while the second index keeps its value.
    firstForward.clear()
    assertNull(first.getHashId(1), "entries of an older version read as absent")
    assertEquals(hashId(4, 7), second.getHashId(1), "other indexes keep theirs")
    // The versions file lists one "name:version" line per index, where the name is the
    // forward-index prefix plus the ID name; after one clear this index is at version 1.
    val versions = SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve("forward.index.versions").readLines()
    assertTrue("shared.index.file.content.hash.forward.index.shared.test.first:1" in versions, versions.toString())

    // After a clear, new writes work at the new version, and mapping a file to null removes its
    // entry.
    first.mapInputAndPrepareUpdate(1, hashId(6, 1)).update()
    assertEquals(6, first.getAssociatedChunkId(1, null))
    first.mapInputAndPrepareUpdate(1, null).update()
    assertNull(first.getHashId(1))
  }

  @Test
  fun `up-to-date files keep the shared chunk's index when it has one and are wiped for reindexing when not`() {
    // Owns the extension registrations below; disposing it in finally unregisters them even when
    // an assert fails.
    val disposable = Disposer.newDisposable()
    val provided = indexExtension("shared.test.provided", disposable)
    val missing = indexExtension("shared.test.missing", disposable)
    indexExtension("shared.test.names", disposable, dependsOnContent = false)
    try {
      val configuration = SharedIndexChunkConfiguration.getInstance() as SharedIndexChunkConfigurationImpl
      // The chunk's metadata lists only the provided index, so the chunk has data for provided and
      // none for missing.
      val chunkId = configuration.registerChunk(chunkFile("jdk", listOf(provided.name.name)))
      val file = indexedFile()
      // In both indexes, file 5 points into the registered chunk and file 6 into chunk ID plus
      // 100, which this test never registers.
      for (id in listOf(provided.name, missing.name)) {
        FileContentHashIndex.getFileContentHashIndex(id).mapInputAndPrepareUpdate(5, hashId(chunkId, 1)).update()
        FileContentHashIndex.getFileContentHashIndex(id).mapInputAndPrepareUpdate(6, hashId(chunkId + 100, 1)).update()
      }

      // single() fails unless exactly one infrastructure extension is registered, and the cast
      // fails unless it creates the shared-index processor.
      val processor = FileBasedIndexInfrastructureExtension.EP_NAME.extensionList.single()
        .createFileIndexingStatusProcessor(project) as SharedIndexFileIndexingStatusProcessor
      assertTrue(processor.shouldProcessUpToDateFiles())
      // hasIndexForFile is true only when the file's chunk lists the index: file 5's chunk lists
      // provided but not missing.
      assertTrue(processor.hasIndexForFile(file.file, 5, provided))
      assertFalse(processor.hasIndexForFile(file.file, 5, missing))

      // Answering without content needs a mapping: file 5 has one, and file 7 was never mapped.
      assertTrue(processor.tryIndexFileWithoutContent(file, 5, provided.name))
      assertFalse(processor.tryIndexFileWithoutContent(file, 7, provided.name), "an unmapped file needs its content")

      // An up-to-date file whose chunk has the index keeps it, and processing it attaches the
      // chunk to the project.
      assertTrue(processor.processUpToDateFile(file, 5, provided.name))
      assertTrue(configuration.hasAnyChunk(true), "the chunk is attached to the project")
      // When the chunk lacks the index, processUpToDateFile returns false and resets the file's
      // mapping to -1, so the file is indexed from its content.
      assertFalse(processor.processUpToDateFile(file, 5, missing.name))
      assertEquals(-1, FileContentHashIndex.getFileContentHashIndex(missing.name).getAssociatedChunkId(5, file.file))
      assertEquals(chunkId, FileContentHashIndex.getFileContentHashIndex(provided.name).getAssociatedChunkId(5, file.file))

      // A mapping to an unregistered chunk is wiped the same way.
      assertFalse(processor.processUpToDateFile(file, 6, provided.name), "an unknown chunk supplies nothing")
      assertEquals(-1, FileContentHashIndex.getFileContentHashIndex(provided.name).getAssociatedChunkId(6, file.file))
    }
    finally {
      Disposer.dispose(disposable)
    }
  }

  /**
   * Creates an anonymous index extension with the given name and content dependence and registers
   * it under the index extension point for as long as the disposable lives.
   */
  private fun indexExtension(name: String, disposable: com.intellij.openapi.Disposable, dependsOnContent: Boolean = true) =
    object : FileBasedIndexExtension<String, String>() {
      override val name: ID<String, String> = ID.create(name)
      override fun dependsOnFileContent(): Boolean = dependsOnContent
    }.also { Host.application.registerExtension(FileBasedIndexExtension.EXTENSION_POINT_NAME.name, it, disposable) }

  /**
   * Wraps a fresh temp file in an IndexedFile that supplies only its VirtualFile; the processor
   * calls here need nothing more.
   */
  private fun indexedFile(): IndexedFile {
    val path = Files.createTempFile("shared-index", ".txt")
    // The non-null assertion fails the test if the local file system can't find the new file.
    val virtualFile = LocalFileSystem.getInstance().findFileByNioFile(path)!!
    return object : IndexedFile {
      override val file: VirtualFile = virtualFile
    }
  }

  companion object {
    /**
     * Kotlin runs the companion's initializers with the class's static initialization, so the
     * system path is set before any instance field, including the project, is created.
     */
    private val systemDir = Files.createTempDirectory("shared-index-system")

    init {
      System.setProperty("idea.system.path", systemDir.toString())
    }

    @JvmStatic
    @AfterAll
    fun clearSystemPath() {
      System.clearProperty("idea.system.path")
    }

    /**
     * Builds a chunk archive holding only the metadata entry; the index names become a JSON array,
     * so listOf("x", "y") gives ["x","y"] and an empty list gives [].
     */
    internal fun chunkFile(kind: String, indexes: List<String>): Path {
      val file = Files.createTempFile("chunk", ".ijx")
      ZipOutputStream(Files.newOutputStream(file)).use { zip ->
        zip.putNextEntry(ZipEntry(SharedIndexMetadata.METADATA_FILE_NAME))
        val json = indexes.joinToString(",", "[", "]") { "\"$it\"" }
        zip.write("""{"indexKind":"$kind","generationTime":1700000000000,"indexes":$json}""".toByteArray())
        zip.closeEntry()
      }
      return file
    }
  }
}
