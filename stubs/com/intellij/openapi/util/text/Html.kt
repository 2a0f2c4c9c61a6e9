// Stand-in for the host platform's HTML builders: escaped text, tags and line breaks.
package com.intellij.openapi.util.text

open class HtmlChunk internal constructor(private val html: String) {
  fun wrapWith(tag: String): HtmlChunk = HtmlChunk("<$tag>$html</$tag>")

  fun bold(): HtmlChunk = wrapWith("b")

  /** An element: its attributes, then its text, escaped. */
  class Element internal constructor(private val tag: String, private val attributes: String, private val body: String) : HtmlChunk("<$tag$attributes>$body</$tag>") {
    fun attr(name: String, value: String): Element = Element(tag, "$attributes $name=\"${text(value)}\"", body)
    override fun addText(text: String): Element = Element(tag, attributes, body + text(text))
  }
  open fun addText(text: String): HtmlChunk = HtmlChunk(html.replaceFirst("></", ">${text(text)}</"))

  override fun toString(): String = html

  companion object {
    @JvmStatic
    fun text(text: String): HtmlChunk =
      HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"))

    /** An empty div with the [style]; addText fills it. */
    @JvmStatic
    fun div(style: String): HtmlChunk = HtmlChunk("<div style=\"${style.replace("\"", "&quot;")}\"></div>")

    @JvmStatic
    fun nbsp(): HtmlChunk = HtmlChunk("&nbsp;")

    @JvmStatic
    fun br(): HtmlChunk = HtmlChunk("<br/>")

    @JvmStatic
    fun tag(tag: String): Element = Element(tag, "", "")
  }
}

class HtmlBuilder {
  private val builder = StringBuilder()

  fun append(chunk: HtmlChunk): HtmlBuilder = apply { builder.append(chunk) }

  fun append(text: String): HtmlBuilder = append(HtmlChunk.text(text))

  fun wrapWith(tag: String): HtmlChunk = HtmlChunk(builder.toString()).wrapWith(tag)
  fun wrapWithHtmlBody(): HtmlChunk = HtmlChunk("<html><body>$builder</body></html>")

  override fun toString(): String = builder.toString()
}
