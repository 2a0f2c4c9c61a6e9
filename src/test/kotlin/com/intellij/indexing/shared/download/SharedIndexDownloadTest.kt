/*
 * Checks chunk downloading against a local HTTP server that serves an xz-packed random payload.
 * Covers splitting into parallel ranges, unpacking, checksum and length validation, error
 * statuses, cancellation, the "download.finished" statistics event, and the text of the installed
 * notification. LocalFileServer records every Range header and the peak number of requests served
 * at once, so tests can assert how a download was split. Each test runs with a 64 KiB chunk size,
 * which is set before it and reset after.
 */
package com.intellij.indexing.shared.download

import com.google.common.hash.Hashing
import com.intellij.indexing.shared.platform.impl.SharedIndexChunkConfiguration
import com.intellij.indexing.shared.platform.impl.SharedIndexChunkConfigurationImpl
import com.intellij.indexing.shared.platform.impl.SharedIndexesFusCollector.FinishType
import com.intellij.indexing.shared.util.downloadUrlWithValidation
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.launcher.Host
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.registry.Registry
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.random.Random
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream

/**
 * Serves one file on 127.0.0.1, answering `Range: bytes=a-b` with 206 when [ranges] is set; every request's range is
 * recorded, and the largest number of requests served at once.
 */
internal class LocalFileServer(private val body: ByteArray, private val ranges: Boolean = true, private val status: Int = 200)
  : AutoCloseable {
  /**
   * An entry is null when a request had no Range header. The list is copy-on-write because up to
   * eight pool threads add to it at once.
   */
  val requestedRanges: MutableList<String?> = CopyOnWriteArrayList()
  /**
   * active counts the requests in flight, and maxParallel keeps the highest value active has
   * reached.
   */
  val maxParallel = AtomicInteger()
  private val active = AtomicInteger()
  /**
   * Port 0 lets the OS choose a free port, and a backlog of 0 means the system default. The pool
   * of eight threads lets range requests be answered concurrently.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    executor = Executors.newFixedThreadPool(8)
    // use closes each exchange after serve returns, even if serve throws.
    createContext("/") { exchange -> exchange.use { serve(it) } }
    start()
  }
  /**
   * The context is "/", so any path is served; this one only makes the URL look like a packed
   * index chunk.
   */
  val url: String = "http://127.0.0.1:${server.address.port}/index/chunk.ijx.xz"

  private fun serve(exchange: HttpExchange) {
    // Increment first, then keep the larger value. For example, three overlapping requests push
    // active to 3 and maxParallel to 3.
    maxParallel.accumulateAndGet(active.incrementAndGet(), ::maxOf)
    try {
      val range = exchange.requestHeaders.getFirst("Range")
      requestedRanges.add(range)
      // A configured error status is sent with length -1, meaning no body. The range has already
      // been recorded by then.
      if (status != 200) {
        exchange.sendResponseHeaders(status, -1)
        return
      }
      if (range != null && ranges) {
        // Parses "bytes=a-b", for example "bytes=65536-131071" gives from=65536 and to=131071, a
        // length of 65536. Both ends must be present, or toInt fails.
        val (from, to) = range.removePrefix("bytes=").split('-').map { it.toInt() }
        // Every range except the one-byte "bytes=0-0" probe is held for 30 ms, so that parallel
        // range requests overlap and maxParallel exceeds 1.
        if (range != "bytes=0-0") Thread.sleep(30)
        exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
        // The length is to - from + 1, so the probe "bytes=0-0" returns exactly one byte.
        exchange.sendResponseHeaders(206, (to - from + 1).toLong())
        exchange.responseBody.write(body, from, to - from + 1)
      }
      else {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
      }
    }
    finally {
      // Decrementing in finally keeps the count right after the early return for error statuses.
      active.decrementAndGet()
    }
  }

  /**
   * stop(0) closes the server at once, and shutdownNow ends the pool threads.
   */
  override fun close() {
    server.stop(0)
    (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
  }
}

/** The chunked download and the "downloaded" notification. */
class SharedIndexDownloadTest {
  private val project = Host.openProject(Files.createTempDirectory("shared-index-download"))
  private val target = Files.createTempDirectory("shared-index-target").resolve("chunks/jdk.ijx")
  /**
   * Seed 7 makes the 300,000 bytes the same on every run. Random bytes barely compress, so packed
   * stays close to that size.
   */
  private val content = Random(7).nextBytes(300_000)
  private val packed = xz(content)
  /**
   * Lowercase hex SHA-256 of the packed bytes, not of the unpacked content.
   */
  private val packedSha = Hashing.sha256().hashBytes(packed).toString()
  private val chunkSize = Registry.get("shared.indexes.download.chunk.size")

  @BeforeEach
  fun smallChunks() {
    chunkSize.setValue(64 * 1024)
  }

  @AfterEach
  fun defaultChunks() {
    chunkSize.resetToDefault()
  }

  private fun xz(bytes: ByteArray) = ByteArrayOutputStream().also { out -> XZOutputStream(out, LZMA2Options(0)).use { it.write(bytes) } }.toByteArray()

  /**
   * Each lookup gets a random chunk id, so finishEvent finds the event of this very download. The
   * expected size defaults to the packed length.
   */
  private fun lookup(server: LocalFileServer, sha: String = packedSha, size: Long = packed.size.toLong()) =
    SharedIndexLookupResult(SharedIndexLookupRequest("jdk", "corretto-17"), "chunk-${Random.nextInt()}", server.url, size, sha,
                            SharedIndexCompression.XZ)

  /**
   * Takes the latest "download.finished" event of the "shared.indexes" group whose chunk_id
   * matches.
   */
  private fun finishEvent(chunkId: String) =
    EventLogGroup.events.last { it.groupId == "shared.indexes" && it.eventId == "download.finished" && it.data["chunk_id"] == chunkId }.data

  @Test
  fun `a large index is fetched as parallel ranges, unpacked, checked and its speed reported`() {
    LocalFileServer(packed).use { server ->
      val result = lookup(server)
      // packed is just over 262,144 bytes (4 × 65,536), so it splits into 5 ranges, the last
      // starting at 262144. The one-byte probe is filtered out before counting.
      assertTrue(result.downloadChunk(target, project, EmptyProgressIndicator()))

      assertArrayEquals(content, target.readBytes())
      val chunkRanges = server.requestedRanges.filter { it != "bytes=0-0" }
      assertEquals(5, chunkRanges.size, "300 kB in 64 kB ranges")
      assertTrue("bytes=0-65535" in chunkRanges && "bytes=262144-${packed.size - 1}" in chunkRanges)
      // This depends on the 30 ms delay in LocalFileServer keeping ranges in flight together.
      assertTrue(server.maxParallel.get() > 1, "ranges are fetched in parallel")

      val event = finishEvent(result.chunkUniqueId)
      assertEquals(FinishType.SUCCESS.name, event["finish_type"])
      // The reported size is the unpacked length, 300,000 bytes, not the packed one.
      assertEquals(content.size.toLong(), event["unpacked_size_bytes"])
      assertTrue((event["speed_kb_per_second"] as Long) > 0)
    }
  }

  @Test
  fun `a server without ranges is read in one request, and a small index is never split`() {
    LocalFileServer(packed, ranges = false).use { server ->
      assertTrue(lookup(server).downloadChunk(target, project, EmptyProgressIndicator()))
      assertArrayEquals(content, target.readBytes())
      // With ranges off, the probe gets the full body with 200 and no range is recorded for the
      // next request, so the download is one unranged request.
      assertEquals(listOf("bytes=0-0", null), server.requestedRanges)
    }
    // 1 MiB (1,048,576 bytes) exceeds packed's size, so there is no probe and one unranged
    // request.
    chunkSize.setValue(1 shl 20)
    LocalFileServer(packed).use { server ->
      assertTrue(lookup(server).downloadChunk(target, project, EmptyProgressIndicator()))
      assertEquals(listOf<String?>(null), server.requestedRanges)
    }
  }

  @Test
  fun `validation rejects a wrong checksum, extra bytes and error statuses, and leaves no file behind`() {
    LocalFileServer(packed).use { server ->
      val wrongSha = Hashing.sha256().hashBytes(content).toString()
      val result = lookup(server, sha = wrongSha)
      // downloadChunk reports the failure as false, deletes the target and records an ERROR event.
      assertFalse(result.downloadChunk(target, project, EmptyProgressIndicator()))
      assertFalse(target.exists())
      assertEquals(FinishType.ERROR.name, finishEvent(result.chunkUniqueId)["finish_type"])

      // Calling the validator directly with the wrong checksum, upper-cased, throws instead of
      // returning false.
      val error = assertThrows<RuntimeException> {
        downloadUrlWithValidation(server.url, target, packed.size.toLong(), wrongSha.uppercase(), emptyMap(), SharedIndexCompression.XZ,
                                  EmptyProgressIndicator())
      }
      assertTrue(error.message!!.startsWith("SHA-256 checksums does not match"), error.message)
      assertFalse(target.exists())

      val tooLong = assertThrows<RuntimeException> {
        // Expecting 1000 bytes while the server sends the whole archive is rejected, and the
        // target is removed.
        downloadUrlWithValidation(server.url, target, 1000, packedSha, emptyMap(), SharedIndexCompression.XZ, EmptyProgressIndicator())
      }
      assertTrue(tooLong.message!!.startsWith("Connection is not closed"), tooLong.message)
      assertFalse(target.exists())
    }
    // A 404 answer also makes downloadChunk return false.
    LocalFileServer(packed, status = 404).use { server ->
      assertFalse(lookup(server).downloadChunk(target, project, EmptyProgressIndicator()))
    }
  }

  @Test
  fun `a downloaded archive that is no zip, or whose metadata json is malformed, is refused as an IOException`() {
    // A zip whose metadata.json is cut off in the middle of a JSON object.
    val badMetadata = ByteArrayOutputStream().also { out ->
      ZipOutputStream(out).use { it.putNextEntry(ZipEntry("metadata.json")); it.write("{\"indexKind\": ".toByteArray()) }
    }.toByteArray()
    // The first archive unpacks to random bytes, which are no zip at all. The second unpacks to
    // the broken zip. Both download fine because their checksums match, and only registerChunk
    // rejects them.
    for (archive in listOf(packed, xz(badMetadata))) {
      LocalFileServer(archive).use { server ->
        val sha = Hashing.sha256().hashBytes(archive).toString()
        assertTrue(lookup(server, sha, archive.size.toLong()).downloadChunk(target, project, EmptyProgressIndicator()))
        assertThrows<IOException> { (SharedIndexChunkConfiguration.getInstance() as SharedIndexChunkConfigurationImpl).registerChunk(target) }
      }
    }
  }

  @Test
  fun `a cancelled download is reported as cancelled and the cancellation goes on to the caller`() {
    LocalFileServer(packed).use { server ->
      val result = lookup(server)
      // The indicator is cancelled before the call. The download then throws
      // ProcessCanceledException to the caller, still records a CANCELLED event and leaves no
      // file.
      val indicator = EmptyProgressIndicator().apply { cancel() }
      assertThrows<ProcessCanceledException> { result.downloadChunk(target, project, indicator) }
      assertEquals(FinishType.CANCELLED.name, finishEvent(result.chunkUniqueId)["finish_type"])
      assertFalse(target.exists())
    }
  }

  @Test
  fun `the downloaded notification names one index, or merges several by size, time and kind`() {
    val notifications = service<SharedIndexDownloadNotifications>()
    val before = Host.notifications.size
    // An empty list shows no notification.
    notifications.notifySharedIndexInstalled(project, emptyList())
    assertEquals(before, Host.notifications.size)

    val jdk = SharedIndexSuggestion("jdk", "http://127.0.0.1/jdk", "corretto-17")
    val projectIndex = SharedIndexSuggestion("project", "http://127.0.0.1/p", "demo")
    // 10 shl 20 = 10,485,760 bytes is shown as "10 MB", and 2_000 ms as "2 seconds".
    notifications.notifySharedIndexInstalled(project, listOf(SharedIndexDownloadInfo(listOf(jdk), 10L shl 20, 2_000)))
    val single = Host.notifications.last()
    assertEquals("Shared Indexes Log", single.groupId)
    assertEquals("Shared indexes for JDK corretto-17 downloaded (10 MB in 2 seconds)", single.content)

    // Sizes add up (10 + 5 = 15 MB) and times add up (2000 + 1000 ms = 3 seconds). The kinds are
    // named once each: JDK, which appears twice, and project.
    notifications.notifySharedIndexInstalled(project, listOf(SharedIndexDownloadInfo(listOf(jdk, projectIndex), 10L shl 20, 2_000),
                                                             SharedIndexDownloadInfo(listOf(jdk), 5L shl 20, 1_000)))
    assertEquals("Shared indexes downloaded (15 MB in 3 seconds) for JDK and project", Host.notifications.last().content)
  }
}
