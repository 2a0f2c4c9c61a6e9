/*
 * Makes the highlight and comment ranges of a suggestion non-overlapping, keeping each range's
 * kind and attributes.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.ml.inline.completion.features.correctness.AttributedRange
import com.intellij.ml.inline.completion.features.correctness.CommentRange
import com.intellij.ml.inline.completion.features.correctness.HighlightedRange
import com.intellij.openapi.util.TextRange

object HighlightRangesNormalizer {
  /** Sorts the ranges by start and cuts each one where the next begins, so none overlaps another. */
  fun <T : AttributedRange> normalizeHighlightRangesLocations(ranges: List<T>): List<T> {
    val sorted = ranges.sortedBy { it.absoluteLocation.startOffset }
    // The cast to T holds because each data-class copy keeps the class of the range it was made
    // from.
    @Suppress("UNCHECKED_CAST")
    return sorted.mapIndexedNotNull { i, range ->
      val next = sorted.getOrNull(i + 1)?.absoluteLocation?.startOffset ?: Int.MAX_VALUE
      // Example: [0,5) and [3,8) give [0,3) and [3,8). A range that starts where the next one
      // starts, such as [3,4) next to [3,6), is dropped because nothing of it is left. The last
      // range is compared with Int.MAX_VALUE, so it is always kept whole.
      when {
        range.absoluteLocation.endOffset <= next -> range
        next <= range.absoluteLocation.startOffset -> null
        else -> when (range) {
          is CommentRange -> range.copy(absoluteLocation = TextRange(range.absoluteLocation.startOffset, next))
          is HighlightedRange -> range.copy(absoluteLocation = TextRange(range.absoluteLocation.startOffset, next))
        } as T
      }
    }
  }
}
