/*
 * Downloads one shared-index chunk described by a lookup result and sorts the outcome into
 * cancelled, failed or successful. downloadChunk sets progress text, reports the start, resolves
 * auth headers and runs the validating download inside runCatching, timing it in an AtomicLong.
 * Each outcome handler reports to the usage collector and SharedIndexDiagnostic using that same
 * elapsed time. The cancelled handler rethrows the cancellation. The success handler also reads
 * metadata from the downloaded archive to refine the reported kind and generation stamp.
 */
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.platform.impl.SharedIndexesFusCollector
import com.intellij.indexing.shared.platform.impl.SharedIndexesFusCollector.FinishType
import com.intellij.indexing.shared.util.downloadUrlWithValidation
import com.intellij.indexing.shared.util.zipFs.UncompressedZipFileSystem
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.indexing.diagnostic.SharedIndexDiagnostic
import com.intellij.util.io.HttpRequests
import com.intellij.util.progress.SubTaskProgressIndicator
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.file.Path
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * A chunk the index server offers for a request: where to fetch it and how to check it.
 */
data class SharedIndexLookupResult(
  val request: SharedIndexLookupRequest,
  val chunkUniqueId: String,
  val url: String,
  val size: Long,
  val sha256: String,
  val compression: SharedIndexCompression,
)

/**
 * Downloads a shared index and analyses the download result.
 */
internal fun SharedIndexLookupResult.downloadChunk(
  targetFile: Path,
  project: Project?,
  indicator: ProgressIndicator,
): Boolean {
  val message = SharedIndexesBundle.message("downloading.shared.indexes", request.presentableChunkName)
  /**
   * A sub-task indicator only gets its main text set; any other indicator also has its secondary
   * line cleared.
   */
  if (indicator is SubTaskProgressIndicator) {
    indicator.text = message
  }
  else {
    indicator.text = message
    indicator.text2 = null
  }

  SharedIndexesFusCollector.reportIndexDownloadStarted(project, request.kind, chunkUniqueId)

  val headers = service<SharedIndexAuthHolder>().resolveHeaders(url, request, indicator)
  /**
   * Starts out holding the start timestamp; the finally block replaces it with the elapsed
   * nanoseconds, so every later reader sees a duration, not a timestamp.
   */
  val downloadTime = AtomicLong(System.nanoTime())

  /**
   * Every exception caught below except a ControlFlowException becomes a null value, so this
   * Result mainly turns into a failure when a control-flow exception is rethrown.
   */
  val downloadResult: Result<Long?> = runCatching {
    try {
      downloadUrlWithValidation(url, targetFile, size, sha256, headers, compression, indicator)
    } catch (ex: ConnectException) {
      downloadLogger.debug("Cannot connect to the host for $url for $request. ${ex.message}", ex)
      // No host is known to respond
      null
    } catch (ex: UnknownHostException) {
      downloadLogger.debug("Cannot resolve host for $url for $request. ${ex.message}", ex)
      // No host is known to respond
      null
    } catch (ex: SocketTimeoutException) {
      if (downloadLogger.isDebugEnabled)
        downloadLogger.warn("Connection expired by timeout at $url for $request. Error: ${ex.message}.", ex)
      else // Without debug logging, the stack trace is omitted
        downloadLogger.warn("Connection expired by timeout at $url for $request. Error: ${ex.message}.")
      // No host is known to respond
      null
    }
    catch (ex: HttpRequests.HttpStatusException) {
      // Client statuses such as 404 are logged at debug level, and statuses of 500 and above at
      // info level.
      if (ex.statusCode < 500) {
        downloadLogger.debug("No data available for $url for $request. ${ex.statusCode}", ex)
      } else {
        downloadLogger.info("No data available for $url for $request. ${ex.statusCode}", ex)
      }
      null
    }
    catch (ex: IOException) {
      // Falls back to the cause's message, then to the exception class, when no message is
      // present.
      val reason = ex.message ?: ex.cause?.message ?: ex.javaClass
      if (downloadLogger.isDebugEnabled)
        downloadLogger.warn("Failed to download $url for $request. Error: $reason", ex)
      else // Without debug logging, the stack trace is omitted
        downloadLogger.warn("Failed to download $url for $request. Error: $reason")
      null
    }
    catch (ex: Throwable) {
      // Rethrowing lets runCatching record it as a failure, which isCancelled then recognises.
      if (ex is ControlFlowException) throw ex
      val c = ex.javaClass
      val reason = ex.message ?: ex.cause?.message ?: ex.javaClass
      downloadLogger.warn("Failed to download $url due $c for $request. Error: $reason")
      null
    }
    finally {
      // Runs after any catch block and before the outcome checks; for example, a start of
      // 1_000_000_000 and an end of 3_500_000_000 leave 2_500_000_000 ns.
      downloadTime.set(System.nanoTime() - downloadTime.get())
    }
  }
  val sharedIndexSize = downloadResult.getOrNull()
  if (downloadResult.isCancelled()) {
    processCancelledDownload(project, request, this, downloadResult, downloadTime)
    return false
  }
  else if (downloadResult.isFailure || sharedIndexSize == null || sharedIndexSize <= 0) {
    processFailedDownload(project, request, this, downloadResult, downloadTime)
    return false
  }
  else {
    processSuccessfulDownload(project, request, this, targetFile, sharedIndexSize, downloadTime)
    return true
  }
}

/**
 * Only a failure whose exception is a ControlFlowException counts as cancellation; failures of any
 * other kind go to processFailedDownload.
 */
private fun Result<*>.isCancelled(): Boolean =
  isFailure && exceptionOrNull() is ControlFlowException

private fun processCancelledDownload(
  project: Project?,
  request: SharedIndexLookupRequest,
  result: SharedIndexLookupResult,
  downloadResult: Result<*>,
  downloadTime: AtomicLong,
) {
  SharedIndexesFusCollector.reportIndexDownloadFinished(
    project, FinishType.CANCELLED, request.kind, result.chunkUniqueId,
    TimeUnit.NANOSECONDS.toMillis(downloadTime.get()),
    result.size,
    0,
    toSpeedKBytesPerSecond(result.size, downloadTime.get()),
  )
  SharedIndexDiagnostic.onIndexDownloaded(project, request.kind, result.chunkUniqueId,
                                          FinishType.CANCELLED.name.lowercase(), downloadTime.get(), result.size, 0, null)
  // Non-null, because this handler is only reached when isCancelled returned true.
  val exception = downloadResult.exceptionOrNull()!!
  downloadLogger.info("Shared index download interrupted because of ${exception.javaClass.name}")
  // Propagates the cancellation to the caller, so downloadChunk does not return normally on this
  // path.
  throw exception
}

private fun processFailedDownload(
  project: Project?,
  request: SharedIndexLookupRequest,
  result: SharedIndexLookupResult,
  downloadResult: Result<*>,
  downloadTime: AtomicLong,
) {
  SharedIndexesFusCollector.reportIndexDownloadFinished(
    project, FinishType.ERROR,
    request.kind, result.chunkUniqueId,
    TimeUnit.NANOSECONDS.toMillis(downloadTime.get()),
    result.size,
    0,
    toSpeedKBytesPerSecond(result.size, downloadTime.get()),
  )
  SharedIndexDiagnostic.onIndexDownloaded(
    project, request.kind, result.chunkUniqueId,
    FinishType.ERROR.name.lowercase(), downloadTime.get(), result.size, 0, null)
  // Handled errors leave the Result successful with a null value, so the error level is used only
  // for unexpected failure Results.
  downloadResult.exceptionOrNull()?.let { downloadLogger.error(it) }
}

private fun processSuccessfulDownload(
  project: Project?,
  request: SharedIndexLookupRequest,
  result: SharedIndexLookupResult,
  targetFile: Path,
  sharedIndexSize: Long,
  downloadTime: AtomicLong,
) {
  // Reports both the expected size and the actual byte count returned by the download.
  SharedIndexesFusCollector.reportIndexDownloadFinished(
    project, FinishType.SUCCESS, request.kind, result.chunkUniqueId,
    TimeUnit.NANOSECONDS.toMillis(downloadTime.get()),
    result.size,
    sharedIndexSize,
    toSpeedKBytesPerSecond(result.size, downloadTime.get()),
  )

  // If the archive cannot be read, the kind falls back to the request's kind and the generation
  // stamp is null.
  val metadata = tryExtractMetadata(targetFile)
  val generationStamp = metadata?.generationTime
  val kind = metadata?.indexKind ?: request.kind
  SharedIndexDiagnostic.onIndexDownloaded(project, kind, result.chunkUniqueId, FinishType.SUCCESS.name.lowercase(),
                                          downloadTime.get(), result.size, sharedIndexSize, generationStamp)
  // bytes per nanosecond times 1000 gives MB/s
  val dlSpeed = DecimalFormat("0.##").format(sharedIndexSize * 1000.0 / downloadTime.get())
  val size = StringUtil.formatFileSize(sharedIndexSize)
  val duration = StringUtil.formatDuration(TimeUnit.NANOSECONDS.toMillis(downloadTime.get()))
  downloadLogger.info("Chunk ${result.chunkUniqueId} is downloaded ($size in $duration: $dlSpeed MB/s)")
}

/**
 * Any failure while opening the archive or reading its metadata yields null; use closes the zip
 * file system in either case.
 */
private fun tryExtractMetadata(targetFile: Path): SharedIndexMetadata? {
  return runCatching {
    UncompressedZipFileSystem.create(targetFile).use {
      SharedIndexMetadata.readSharedIndexMetadata(it.rootDirectory)
    }
  }
    .getOrNull()
}

private fun toSpeedKBytesPerSecond(size: Long, durationNano: Long): Long {
  val millis = TimeUnit.NANOSECONDS.toMillis(durationNano)
  // A duration under one millisecond yields 0 here rather than dividing by zero.
  if (millis == 0L) return 0
  // The integer division truncates to whole KB first, so a size under 1024 bytes gives 0. Example:
  // 10_485_760 bytes over 2000 ms is 10240 / 2000 = 5.12 KB/ms, returned as 5120 KB/s.
  val kbPerMs = (size / 1024).toDouble() / millis
  return (kbPerMs * 1000).toLong()
}
