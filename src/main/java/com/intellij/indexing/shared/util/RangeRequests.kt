package com.intellij.indexing.shared.util

import com.intellij.util.io.HttpRequests
import java.io.IOException
import java.net.HttpURLConnection

/**
 * Asks for the first byte of [url]: ranges are allowed when the server answers 206 with a range over [expectedSize] bytes.
 */
internal fun rangeAllowed(url: String, headers: Map<String, String>, expectedSize: Long): Boolean =
  try {
    // The range 0-0 asks for just the first byte.
    HttpRequests.requestWithRange(url, "0-0")
      .productNameAsUserAgent()
      .tuner { connection -> headers.forEach { (k, v) -> connection.addRequestProperty(k, v) } }
      .accept(acceptedMimeTypes)
      .throwStatusCodeException(true)
      .connect { request ->
        val connection = request.connection as HttpURLConnection
        // Content-Range looks like "bytes 0-0/12345", and the total after '/' must equal
        // expectedSize. A 200 answer means the range was ignored.
        connection.responseCode == HttpURLConnection.HTTP_PARTIAL &&
        connection.getHeaderField("Content-Range")?.substringAfterLast('/')?.toLongOrNull() == expectedSize
      }
  }
  catch (e: IOException) {
    // Any I/O or status failure counts as ranges not allowed.
    false
  }
