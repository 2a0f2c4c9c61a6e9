/*
 * Stores, for each VFS file id, a map from a hash index's unique id to a content hash id tagged
 * with a version, and serves it as a ForwardIndex for one HashIndexKey. All instances share one
 * lock and one SLRU cache; the cache loads each per-file map from a VFS file attribute and writes
 * changed maps back when they are evicted or flushed. A stored hash counts only while its version
 * equals the current forward index version. That version is built from a per-key reindex count and
 * a base value, both kept in a text file, plus the infrastructure version. Bumping the count makes
 * every older entry read as absent without rewriting it. readVersions must run before an instance
 * is built or a version is bumped, because the versions map is lateinit.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.io.ByteArraySequence
import com.intellij.openapi.vfs.newvfs.FileAttribute
import com.intellij.openapi.vfs.newvfs.persistent.FSRecords
import com.intellij.util.ObjectUtils
import com.intellij.util.containers.intcaches.SLRUIntObjectCache
import com.intellij.util.indexing.impl.forward.AbstractForwardIndexAccessor
import com.intellij.util.indexing.impl.forward.ForwardIndex
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.DataInputOutputUtil
import it.unimi.dsi.fastutil.ints.Int2ObjectMap
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.objects.Object2IntMap
import it.unimi.dsi.fastutil.objects.Object2IntMaps
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap
import java.io.DataInput
import java.io.DataOutput
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.createDirectories
import kotlin.text.Charsets

class AttrBasedFileContentHashForwardIndexWithSLRUCache(private val hashIndexId: HashIndexKey) : ForwardIndex<Int, ByteArraySequence> {
  /**
   * close only flushes, and isClosed always reports false, so an instance keeps working after
   * close.
   */
  override fun close() = force()

  override fun isClosed(): Boolean = false

  override fun force() = flush()

  /**
   * Because the cache is shared, this reports unsaved changes from any index, not only this one.
   */
  override fun isDirty(): Boolean = synchronized(lock) { cachedMultiHashes.values().any { it.isDirty } }

  override fun clear() {
    // Stored entries are not deleted; a bumped version makes each old entry fail the version check
    // in get, so it reads as null.
    bumpForwardIndexVersion(hashIndexId)
    try {
      force()
    }
    catch (e: Exception) {
      LOG.error(e)
    }
  }

  override fun put(fileId: Int, value: ByteArraySequence?) {
    synchronized(lock) {
      // On a cache miss this loads the file's map from the attribute, or creates an empty map; a
      // null value removes only this index's entry.
      val multiHashes = cachedMultiHashes.getOrCreate(fileId)
      multiHashes.setSerializedHash(hashIndexId.uniqueId, value, indexVersion.get())
    }
  }

  /**
   * Returns null when the file has no entry for this index or the entry was written under another
   * version.
   */
  override fun get(fileId: Int): ByteArraySequence? = synchronized(lock) {
    val multiHashes = cachedMultiHashes.getOrCreate(fileId)
    multiHashes.getSerializedHash(hashIndexId.uniqueId, indexVersion.get())
  }

  /**
   * Holds the shared AtomicInteger from indexVersions, so a bump for the same key is seen here
   * without re-reading.
   */
  @Volatile
  private var indexVersion: AtomicInteger = getForwardIndexVersion(hashIndexId)

  /**
   * Serialized as the version int followed by the hash id long; both read overloads expect this
   * layout.
   */
  private data class IndexData(val version: Int,
                               val hashId: Long) {
    object EXTERNALIZER : DataExternalizer<IndexData> {
      override fun save(out: DataOutput, value: IndexData) {
        DataInputOutputUtil.writeINT(out, value.version)
        DataInputOutputUtil.writeLONG(out, value.hashId)
      }

      override fun read(input: DataInput): IndexData = IndexData(
        version = DataInputOutputUtil.readINT(input),
        hashId = DataInputOutputUtil.readLONG(input))

      fun read(input: ByteBuffer): IndexData = IndexData(
        version = DataInputOutputUtil.readINT(input),
        hashId = DataInputOutputUtil.readLONG(input))
    }
  }

  private class MultiHashes(val hashes: Int2ObjectMap<IndexData>) {
    var isDirty: Boolean = false

    fun getSerializedHash(indexId: Int, forwardIndexVersion: Int): ByteArraySequence? {
      val data = hashes[indexId] ?: return null
      // A stale version yields null rather than an outdated hash, so callers treat the file as not
      // indexed.
      if (data.version != forwardIndexVersion) return null
      // have to use this function to obtain ByteArraySequence in the expected format
      return AbstractForwardIndexAccessor.serializeKeyToByteSeq(data.hashId, FileContentHashIndexExtension.HASH_ID_DESCRIPTOR, 8)
    }

    /**
     * Data-class equality decides dirtiness: the same hash at the same version leaves the map
     * clean, while the same hash at a newer version marks it dirty.
     */
    fun setSerializedHash(indexId: Int, serializedHashId: ByteArraySequence?, forwardIndexVersion: Int): MultiHashes {
      if (serializedHashId == null) {
        val oldData = hashes.remove(indexId)
        if (!isDirty && oldData != null) isDirty = true
        return this
      }

      // have to use this function to extract the value from the ByteArraySequence in the expected format
      val hashId = AbstractForwardIndexAccessor.deserializeFromByteSeq(serializedHashId, FileContentHashIndexExtension.HASH_ID_DESCRIPTOR)!!
      val indexData = IndexData(forwardIndexVersion, hashId)
      val oldIndexData = hashes.put(indexId, indexData)
      if (!isDirty && oldIndexData != indexData) isDirty = true
      return this
    }
  }

  /**
   * The layout is an entry count, then for each entry the index id followed by its IndexData.
   */
  private object MultiHashesExternalizer : DataExternalizer<MultiHashes> {
    override fun save(out: DataOutput, data: MultiHashes) {
      DataInputOutputUtil.writeINT(out, data.hashes.size)
      for (entry: Int2ObjectMap.Entry<IndexData> in data.hashes.int2ObjectEntrySet()) {
        val indexId = entry.intKey
        val indexData = entry.value
        DataInputOutputUtil.writeINT(out, indexId)
        IndexData.EXTERNALIZER.save(out, indexData)
      }
    }

    override fun read(input: DataInput): MultiHashes {
      val size = DataInputOutputUtil.readINT(input)
      val result: Int2ObjectMap<IndexData> = Int2ObjectOpenHashMap(size)
      repeat(size) {
        result.put(DataInputOutputUtil.readINT(input), IndexData.EXTERNALIZER.read(input))
      }
      return MultiHashes(result)
    }

    fun read(input: ByteBuffer): MultiHashes {
      val size = DataInputOutputUtil.readINT(input)
      val result: Int2ObjectMap<IndexData> = Int2ObjectOpenHashMap(size)
      repeat(size) {
        result.put(DataInputOutputUtil.readINT(input), IndexData.EXTERNALIZER.read(input))
      }
      return MultiHashes(result)
    }
  }

  companion object {
    private val LOG = logger<AttrBasedFileContentHashForwardIndexWithSLRUCache>()

    private val FILE_ATTRIBUTE: FileAttribute = FileAttribute("file.content.hash.forward.multi.index", 1, false)

    /**
     * This lock lives in the companion because the cache it guards is shared by every instance.
     */
    private val lock: Any = ObjectUtils.sentinel("AttrBasedFileContentHashForwardIndex lock")

    /**
     * The loader falls back to an empty map when the attribute is absent. The eviction callback
     * writes only dirty maps; on a write error it logs, and isDirty stays true.
     */
    private val cachedMultiHashes: SLRUIntObjectCache<MultiHashes> = SLRUIntObjectCache(128, 32, { fileId: Int ->
      val valueFromVFS = FSRecords.readAttributeRawWithLock(fileId, FILE_ATTRIBUTE) { input ->
        MultiHashesExternalizer.read(input)
      }
      valueFromVFS ?: MultiHashes(Int2ObjectOpenHashMap())
    }, cache@{ fileId: Int, multiHashes: MultiHashes ->
      // dirty entries are written back to the VFS attribute on eviction
      if (!multiHashes.isDirty) return@cache
      try {
        FSRecords.writeAttribute(fileId, FILE_ATTRIBUTE).use { stream ->
          MultiHashesExternalizer.save(stream, multiHashes)
        }
        multiHashes.isDirty = false
      }
      catch (e: Throwable) {
        LOG.error(e)
      }
    })

    /**
     * Caches one version per key so reads skip recomputing it from the file.
     */
    private val indexVersions = ConcurrentHashMap<HashIndexKey, AtomicInteger>()
    private val indexVersionFile = ReindexCountFile(
      SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve("forward.index.versions"))

    @JvmStatic
    @Synchronized
    fun bumpForwardIndexVersion(hashIndexId: HashIndexKey) {
      // The file count is bumped and persisted first, then the version is recomputed. For example,
      // count 2 becomes 3, and with base 5 the reindex count is 8, plus the infrastructure
      // version.
      indexVersionFile.bumpVersion(hashIndexId)
      indexVersions.computeIfAbsent(hashIndexId) { AtomicInteger() }
        .set(calculateForwardIndexVersion(hashIndexId))
    }

    private fun calculateForwardIndexVersion(hashIndexId: HashIndexKey): Int =
      getCurrentReindexCount(hashIndexId) + SharedIndexInfrastructure.SHARED_INDEX_INFRASTRUCTURE_VERSION

    private fun getForwardIndexVersion(hashIndexId: HashIndexKey): AtomicInteger =
      indexVersions.computeIfAbsent(hashIndexId) { AtomicInteger(calculateForwardIndexVersion(hashIndexId)) }

    private fun getCurrentReindexCount(hashIndexId: HashIndexKey): Int =
      indexVersionFile.getIndexVersion(hashIndexId) + indexVersionFile.baseVersion

    @JvmStatic
    fun disposeAllCaches() {
      // Clearing makes the next getForwardIndexVersion recompute from the file; existing instances
      // keep the AtomicInteger they already hold.
      indexVersions.clear()
      flush()
    }

    private fun flush() =
      synchronized(lock) {
        // Evicting every entry runs the eviction callback, which is what persists dirty maps.
        cachedMultiHashes.evictAll()
      }

    @JvmStatic
    fun readVersions() {
      indexVersionFile.readVersions()
    }

    @JvmStatic
    fun bumpBaseVersion() {
      indexVersionFile.bumpBaseVersion()
    }
  }

  /**
   * Parses config file with format
   * ```
   * shared.index.file.content.hash.forward.index.base:TIMESTAMP
   * shared.index.file.content.hash.forward.index.ID:VERSION
   * ```
   */
  private class ReindexCountFile(private val file: Path) {
    /**
     * Reading any version before readVersions throws UninitializedPropertyAccessException.
     */
    private lateinit var idToVersion: Object2IntMap<String>

    @Synchronized
    fun readVersions() {
      idToVersion = readFile(file)
    }

    /**
     * getInt returns the map's default of 0 for a missing key, so a new file or key counts as 0.
     */
    val baseVersion: Int @Synchronized get() = idToVersion.getInt(BASE_VERSION_PROPERTY_NAME)

    @Synchronized
    fun getIndexVersion(key: HashIndexKey): Int = idToVersion.getInt(versionPropertyName(key))

    @Synchronized
    fun bumpBaseVersion() {
      // The timestamp is cut to Int and then to Short, so the base lies in -32768..32767 and takes
      // the low 16 bits of the current millis.
      idToVersion.put(BASE_VERSION_PROPERTY_NAME, System.currentTimeMillis().toInt().toShort().toInt())
      writeFile(file, idToVersion)
    }

    @Synchronized
    fun bumpVersion(key: HashIndexKey) {
      // Puts 1 when the key is absent, otherwise adds 1; addExact throws on int overflow instead
      // of wrapping.
      idToVersion.mergeInt(versionPropertyName(key), 1) { x: Int, y: Int? -> Math.addExact(x, y!!) }
      writeFile(file, idToVersion)
    }

    companion object {
      private const val BASE_VERSION_PROPERTY_NAME = "shared.index.file.content.hash.forward.index.base"
      private fun versionPropertyName(hashIndexId: HashIndexKey) = "shared.index.file.content.hash.forward.index.$hashIndexId"

      private fun readFile(file: Path): Object2IntMap<String> {
        // A missing file is created empty, so every count starts at 0.
        if (!Files.exists(file)) return setupNewFile(file)
        return try {
          val versions: Object2IntMap<String> = Object2IntOpenHashMap()
          Files.readAllLines(file, Charsets.UTF_8).forEach { line: String ->
            val name = line.substringBeforeLast(":")
            val version = line.substringAfterLast(":").toInt()
            versions.put(name, version)
          }
          versions
        }
        catch (e: NumberFormatException) {
          setupNewFile(file)
        }
        catch (e: IOException) {
          setupNewFile(file)
        }
      }

      private fun setupNewFile(file: Path): Object2IntMap<String> {
        val versions: Object2IntMap<String> = Object2IntOpenHashMap()
        writeFile(file, versions)
        return versions
      }

      private fun writeFile(file: Path, versions: Object2IntMap<String>) {
        // Parent directories are created first; the file is rewritten as one name:value line per
        // entry, in hash-map order.
        file.parent.createDirectories()
        val lines = Object2IntMaps.fastIterable(versions).map { e -> e.key + ":" + e.intValue }
        Files.write(file, lines, Charsets.UTF_8)
      }
    }
  }
}
