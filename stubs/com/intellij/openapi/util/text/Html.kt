// Stand-in for the host platform's HTML builders: escaped text, tags and line breaks.
package com.intellij.openapi.util.text

open class HtmlChunk internal constructor(private val html: String) {
  fun wrapWith(tag: String): HtmlChunk = HtmlChunk("<$tag>$html</$tag>")

  override fun toString(): String = html

  companion object {
    @JvmStatic
    fun text(text: String): HtmlChunk =
      HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"))

    @JvmStatic
    fun nbsp(): HtmlChunk = HtmlChunk("&nbsp;")

    @JvmStatic
    fun br(): HtmlChunk = HtmlChunk("<br/>")
  }
}

class HtmlBuilder {
  private val builder = StringBuilder()

  fun append(chunk: HtmlChunk): HtmlBuilder = apply { builder.append(chunk) }

  override fun toString(): String = builder.toString()
}
