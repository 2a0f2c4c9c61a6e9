package com.intellij.ml.inline.completion.features.correctness

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange

/** A part of a suggestion that the enrichment marks. */
sealed interface SpecialRange

/**
 * Only CRITICAL errors are weighed by RedCodePolicy.
 */
enum class Severity { CRITICAL, ACCEPTABLE }

/** An error at [location], in offsets of the suggestion. */
data class CorrectnessError(val location: TextRange, val severity: Severity, val debugName: String) : SpecialRange

/** A range shown with its own attributes, at [absoluteLocation] in offsets of the document. */
sealed interface AttributedRange : SpecialRange {
  val absoluteLocation: TextRange
  val attributes: TextAttributes

  /** The same range moved [shift] to the left. */
  fun leftShifted(shift: Int): AttributedRange
}

data class CommentRange(override val absoluteLocation: TextRange, override val attributes: TextAttributes) : AttributedRange {
  /**
   * shiftLeft turns document offsets into offsets from shift. For example, [105, 110) with shift
   * 100 gives [5, 10).
   */
  override fun leftShifted(shift: Int): CommentRange = copy(absoluteLocation = absoluteLocation.shiftLeft(shift))
}

data class HighlightedRange(override val absoluteLocation: TextRange, override val attributes: TextAttributes) : AttributedRange {
  override fun leftShifted(shift: Int): HighlightedRange = copy(absoluteLocation = absoluteLocation.shiftLeft(shift))
}

/** Sorts [ranges] and joins those that overlap or touch. */
fun normalize(ranges: List<TextRange>): List<TextRange> {
  val result = mutableListOf<TextRange>()
  // Sorting by start lets each range be compared only with the last merged one.
  for (range in ranges.sortedBy { it.startOffset }) {
    val last = result.lastOrNull()
    // Touching ranges join: [0, 5) and [5, 8) give [0, 8). maxOf keeps [0, 10) whole when [2, 4)
    // follows it. An empty input gives an empty list.
    if (last != null && range.startOffset <= last.endOffset) result[result.size - 1] = TextRange(last.startOffset, maxOf(last.endOffset, range.endOffset))
    else result.add(range)
  }
  return result
}

/** [rangeInFile] in offsets of a suggestion inserted at [offset], cut to the suggestion; null when they do not meet. */
fun getLocationInSuggestion(rangeInFile: TextRange, offset: Int, suggestion: String): TextRange? =
  rangeInFile.intersection(TextRange(offset, offset + suggestion.length)).takeIf { !it.isEmpty }?.shiftLeft(offset)

/** The range in the file that [problemDescriptor] marks. */
fun getErrorRangeInFile(problemDescriptor: ProblemDescriptor): TextRange {
  val elementRange = problemDescriptor.psiElement.textRange
  // textRangeInElement is relative to the element, so it is shifted by the element's start.
  // Without it, the whole element is marked.
  return problemDescriptor.textRangeInElement?.shiftRight(elementRange.startOffset) ?: elementRange
}
