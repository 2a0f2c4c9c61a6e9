/*
 * Downloads a file as parallel HTTP range requests and hands the parts to a caller as one ordered
 * stream. submitRangeDownloads splits the size into ranges and queues one task per range on a
 * bounded pool, and each task writes into its own temp file. CombiningInputStream then walks those
 * tasks in index order and waits on each one before reading its file, so chunks may finish out of
 * order but are always read in order. download owns the pool and the temp files, and tears both
 * down after the handler returns or throws.
 */
package com.intellij.indexing.shared.util

import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.io.HttpRequests
import com.intellij.util.io.outputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import kotlin.math.ceil
import kotlin.math.min

// Downloads `url` in chunks of size `bytesPerChunk`, at most `maxThreads` at a time.
internal class ChunkedDownloader(private val bytesPerChunk: Int, private val maxThreads: Int) {
  companion object {
    @JvmStatic
    private val LOG = Logger.getInstance(ChunkedDownloader::class.java)
  }

  fun download(
    url: String,
    headers: Map<String, String>,
    expectedSize: Long,
    indicator: ProgressIndicator,
    handler: (InputStream) -> Unit,
  ) {
    LOG.trace("Downloading $url using $maxThreads and a chunk size of $bytesPerChunk")

    // The pool runs at most maxThreads chunk tasks at once on top of the shared IO service; the
    // other tasks queue until a slot frees.
    val executor = AppExecutorUtil.createBoundedApplicationPoolExecutor(
      "Shared index chunk downloader",
      ProcessIOExecutorService.INSTANCE,
      maxThreads,
    )

    // Every chunk is submitted before reading starts, so downloading runs ahead of the handler.
    val chunkFutures = submitRangeDownloads(executor, url, expectedSize, headers, indicator)

    try {
      CombiningInputStream(chunkFutures, indicator).use { inputStream -> handler(inputStream) }
    }
    finally {
      // If the handler stops early or fails, shutdownNow drops the queued chunks and interrupts
      // the running ones; temp files are then deleted whether or not their chunk finished.
      executor.shutdownNow()
      chunkFutures.forEach { FileUtil.delete(it.tmpFile) }
    }
  }

  private fun submitRangeDownloads(
    executor: ExecutorService,
    url: String,
    expectedSize: Long,
    headers: Map<String, String>,
    indicator: ProgressIndicator,
  ): ArrayList<ChunkFuture> {
    // Only used in trace output, for example expectedSize 10 with bytesPerChunk 4 gives ceil(2.5)
    // = 3.
    val numOfChunks = ceil(expectedSize.toDouble() / bytesPerChunk).toInt()

    val chunkFutures = arrayListOf<ChunkFuture>()
    for ((i, chunkStart) in (0L until expectedSize step bytesPerChunk.toLong()).withIndex()) {
      // Range ends are inclusive and the last one is clamped to the file end: for size 10 and
      // chunk 4 the ranges are 0-3, 4-7 and 8-9.
      val chunkEnd = min(chunkStart + bytesPerChunk - 1, expectedSize - 1)
      val range = "$chunkStart-$chunkEnd"

      // The temp file is created before the task is queued, so every ChunkFuture has a path to
      // clean up even if its task never runs.
      val tmpFile = Files.createTempFile(url.substringAfterLast('/'), "part.$i")
      val future = executor.submit {
        LOG.trace("Downloading chunk $i of $numOfChunks")

        // Checking again here means a chunk that was queued behind others does not start after
        // cancellation.
        indicator.checkCanceled()
        HttpRequests.requestWithRange(url, range)
          .productNameAsUserAgent()
          .tuner { connection -> headers.forEach { (k, v) -> connection.addRequestProperty(k, v) } }
          .accept(acceptedMimeTypes)
          .throwStatusCodeException(true)
          .connect { request ->
            indicator.checkCanceled()
            tmpFile.outputStream().use { os -> request.inputStream.use { inputStream -> inputStream.copyTo(os) } }
          }
      }
      chunkFutures.add(ChunkFuture(future, tmpFile))
    }
    return chunkFutures
  }

  // Represents the state of a separate thread downloading a chunk of `url`.
  // The chunk will be eventually downloaded into `tmpFile`.
  private data class ChunkFuture(val future: Future<*>, val tmpFile: Path)

  // Extension of InputStream mechanisms suitable for this class:
  //   * Given a list of ChunkFuture (one per downloaded chunk) either reads from the downloaded
  //     chunk into the currently-read buffer or waits for completion of the chunk download.
  //   * Does iterative read upon exhausting the chunk and proceeds to the next chunk if available.
  private class CombiningInputStream(
    val chunkFutures: ArrayList<ChunkFuture>,
    val indicator: ProgressIndicator,
  ) : InputStream() {
    /**
     * Lazy, so chunk 0 is awaited on the first read rather than at construction.
     */
    var currentInputStream = lazy { getNextStream() }
    var index = 0

    override fun read(): Int {
      val tmp = ByteArray(1)
      if (read(tmp, 0, 1) != 1) return -1
      return tmp[0].toInt().and(0xFF)
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
      indicator.checkCanceled()
      val result = currentInputStream.value.read(b, off, len)
      return when {
        // When the current chunk is exhausted and more remain, it is closed, the next one is
        // awaited, and the same read is retried; after the last chunk, index equals the size and
        // -1 is returned.
        result == -1 && chunkFutures.size > index -> {
          currentInputStream.value.close()
          currentInputStream = lazyOf(getNextStream())
          read(b, off, len)
        }
        else -> result
      }
    }

    override fun close() {
      currentInputStream.value.close()
    }

    private fun getNextStream(): InputStream {
      // Blocks until the chunk task ends while still honouring cancellation of the indicator;
      // index advances only when the file is opened.
      ProgressIndicatorUtils.awaitWithCheckCanceled(chunkFutures[index].future, indicator)
      return chunkFutures[index++].tmpFile.toFile().inputStream().buffered(bufferSize = 1 shl 20)
    }
  }
}
