/*
 * Downloads a shared index archive to a target file, unpacking it on the fly and checking the
 * compressed byte count and hash against expected values. Large files whose server allows ranges
 * go through ChunkedDownloader, and other files use a single request. Both paths feed the same
 * decompressAndValidate routine, and any failure deletes the partial target file.
 */
package com.intellij.indexing.shared.util

import com.intellij.indexing.shared.download.SharedIndexCompression
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.io.HttpRequests
import com.intellij.util.io.createDirectories
import com.intellij.util.io.outputStream
import java.io.InputStream
import java.nio.file.Path
import kotlin.io.path.fileSize
import kotlin.math.min

/**
 * Sent as the Accept header by both the single and the chunked request paths.
 */
internal const val acceptedMimeTypes = "application/octet-stream, application/xz, application/x-xz"

fun downloadUrlWithValidation(
  url: String,
  targetFile: Path,
  expectedSize: Long,
  expectedSha256: String,
  headers: Map<String, String>,
  compression: SharedIndexCompression,
  indicator: ProgressIndicator,
): Long {
  // A positive size is required because progress divides by it.
  require(expectedSize > 0)

  indicator.isIndeterminate = false
  indicator.fraction = 0.0

  try {
    val maxSize = Registry.get("shared.indexes.download.chunk.size").asInteger()

    // Chunking is used only above two chunks' worth of data: with a chunk size of 4, a 9-byte file
    // is chunked but an 8-byte one is fetched in one request.
    if (expectedSize > 2 * maxSize && rangeAllowed(url, headers, expectedSize)) {
      val chunkedDownloader = ChunkedDownloader(maxSize, Registry.get("shared.indexes.download.chunk.threads").asInteger())
      chunkedDownloader.download(url, headers, expectedSize, indicator) { inputStream ->
        decompressAndValidate(inputStream, compression, targetFile, expectedSize, expectedSha256, indicator)
      }

      // Returns the size of the unpacked file on disk, not the number of bytes downloaded.
      return targetFile.fileSize()
    }

    HttpRequests.request(url)
      .productNameAsUserAgent()
      .tuner { connection -> headers.forEach { (k, v) -> connection.addRequestProperty(k, v) } }
      .accept(acceptedMimeTypes)
      .throwStatusCodeException(true)
      .connect { request ->
        decompressAndValidate(request.inputStream, compression, targetFile, expectedSize, expectedSha256, indicator)
      }

    return targetFile.fileSize()
  }
  catch (t: Throwable) {
    // Removes partial or unvalidated output on any error, cancellation included, before
    // rethrowing.
    FileUtil.delete(targetFile)
    throw t
  }
}

private fun decompressAndValidate(
  inputStream: InputStream,
  compression: SharedIndexCompression,
  targetFile: Path,
  expectedSize: Long,
  expectedSha256: String,
  indicator: ProgressIndicator,
) {
  targetFile.parent.createDirectories()

  // The counter wraps the raw stream, so size, progress and hash all refer to the compressed
  // bytes, not the unpacked output.
  val countingStream = CountingInputStream(inputStream)
  compression.createUnpackingStream(countingStream).use { unpackedInput ->
    targetFile.outputStream().buffered(bufferSize = 1 shl 20).use { output ->
      val buff = ByteArray(1 shl 20)
      while (true) {
        indicator.checkCanceled()
        val off = unpackedInput.read(buff)
        if (off >= 0) {
          if (off > 0) {
            output.write(buff, 0, off)
            // Fails as soon as more compressed bytes arrive than expected, instead of after the
            // whole stream has been read.
            if (countingStream.bytesRead > expectedSize) {
              throw RuntimeException("Connection is not closed at byte ${countingStream.bytesRead}. Expected $expectedSize bytes")
            }
            indicator.fraction = min(1.0, countingStream.bytesRead.toDouble() / expectedSize)
          }
        }
        else {
          break
        }
      }
    }
  }

  // A stream that ends before expectedSize bytes means a truncated transfer.
  if (countingStream.bytesRead < expectedSize) {
    throw RuntimeException("Connection closed at byte ${countingStream.bytesRead}. Expected $expectedSize bytes")
  }

  val actualHashCode = countingStream.hasher.hash().toString()
  // Letter case is ignored when comparing the hash.
  if (!actualHashCode.equals(expectedSha256, ignoreCase = true)) {
    throw RuntimeException("SHA-256 checksums does not match. Actual value is $actualHashCode, expected $expectedSha256")
  }
}
