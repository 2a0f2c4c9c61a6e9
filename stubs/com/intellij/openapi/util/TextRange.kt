// Stand-in for the host platform's text ranges: half-open [startOffset, endOffset) offset pairs.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
  init {
    require(startOffset in 0..endOffset) { "Invalid range [$startOffset, $endOffset)" }
  }

  val length: Int get() = endOffset - startOffset
  val isEmpty: Boolean get() = startOffset >= endOffset

  fun shiftRight(delta: Int): TextRange = TextRange(startOffset + delta, endOffset + delta)
  fun shiftLeft(delta: Int): TextRange = shiftRight(-delta)

  /** The common part; where the ranges do not meet, the empty range at the end of the nearer one. */
  fun intersection(range: TextRange): TextRange {
    val start = maxOf(startOffset, range.startOffset)
    val end = minOf(endOffset, range.endOffset)
    // Ranges that do not meet give an empty range here; the platform gives null.
    return if (start <= end) TextRange(start, end) else TextRange(end, end)
  }

  fun substring(text: String): String = text.substring(startOffset, endOffset)

  override fun toString(): String = "($startOffset,$endOffset)"

  companion object {
    @JvmStatic
    fun create(startOffset: Int, endOffset: Int): TextRange = TextRange(startOffset, endOffset)
  }
}
