// Stand-in for the host platform's HTTP request helper, on the JDK's HttpURLConnection.
package com.intellij.util.io

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLConnection

object HttpRequests {
  @JvmStatic
  fun request(url: String): RequestBuilder = RequestBuilder(url, null)

  /** [range] is an inclusive byte range such as `0-1023`. */
  @JvmStatic
  fun requestWithRange(url: String, range: String): RequestBuilder = RequestBuilder(url, range)

  fun interface ConnectionTuner {
    @Throws(IOException::class)
    fun tune(connection: URLConnection)
  }

  fun interface RequestProcessor<T> {
    @Throws(IOException::class)
    fun process(request: Request): T
  }

  interface Request {
    val connection: URLConnection
    val inputStream: InputStream
  }

  class HttpStatusException(message: String, val statusCode: Int, val url: String) : IOException(message)

  class RequestBuilder internal constructor(private val url: String, private val range: String?) {
    private var userAgent: String? = null
    private var tuner: ConnectionTuner? = null
    private var accept: String? = null
    private var throwStatusCodeException = true

    /**
     * Here this is a fixed string, unlike the platform, which builds the User-Agent from the
     * running product's name and version.
     */
    fun productNameAsUserAgent(): RequestBuilder = apply { userAgent = "SharedIndexes/1.0" }

    fun tuner(tuner: ConnectionTuner?): RequestBuilder = apply { this.tuner = tuner }

    fun accept(mimeType: String?): RequestBuilder = apply { accept = mimeType }

    fun throwStatusCodeException(value: Boolean): RequestBuilder = apply { throwStatusCodeException = value }

    @Throws(IOException::class)
    fun <T> connect(processor: RequestProcessor<T>): T {
      val connection = URI(url).toURL().openConnection() as HttpURLConnection
      try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 60_000
        userAgent?.let { connection.setRequestProperty("User-Agent", it) }
        accept?.let { connection.setRequestProperty("Accept", it) }
        range?.let { connection.setRequestProperty("Range", "bytes=$it") }
        tuner?.tune(connection)
        val code = connection.responseCode
        if (throwStatusCodeException && code >= 400) {
          throw HttpStatusException("Request failed with status code $code", code, url)
        }
        val request = object : Request {
          override val connection: URLConnection = connection
          override val inputStream: InputStream by lazy { connection.inputStream }
        }
        return processor.process(request)
      }
      finally {
        connection.disconnect()
      }
    }
  }
}
