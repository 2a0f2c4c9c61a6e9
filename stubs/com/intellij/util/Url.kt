// Stand-in for the host platform's parsed URL.
package com.intellij.util

interface Url {
  val scheme: String?
  val authority: String?
  val path: String
  val parameters: String?

  fun toExternalForm(): String
}

object Urls {
  /** Parses [url] with java.net.URI; gives null when it is no valid URI. */
  @JvmStatic
  fun parse(url: String): Url? {
    val uri = try {
      java.net.URI(url)
    }
    catch (e: java.net.URISyntaxException) {
      return null
    }
    return object : Url {
      override val scheme: String? = uri.scheme
      override val authority: String? = uri.rawAuthority
      override val path: String = uri.path.orEmpty()
      override val parameters: String? = uri.rawQuery?.let { "?$it" }
      override fun toExternalForm(): String = url
      override fun toString(): String = url
    }
  }
}
