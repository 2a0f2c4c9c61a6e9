/*
 * Finds comment text inside an inline completion suggestion and pairs it with the editor
 * highlighter's text attributes. run collects comment elements from the file that contains the
 * suggestion and clips them to begin at the suggestion offset. It then asks the lexer highlighter
 * for attribute ranges of the suggestion text and merges the two range lists in one two-pointer
 * pass. Any throwable is logged and yields an empty list.
 */
package com.intellij.ml.inline.completion.features.correctness

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.component1
import com.intellij.openapi.util.component2
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import org.jetbrains.annotations.VisibleForTesting

class CommentEnrichmentTool(private val stringLiteralSupporter: MLCompletionStringLiteralSupporter) :
  RawEnrichmentTool(EnrichmentTool.Aspect.COMMENTS) {

  companion object {
    private val LOG = MLCompletionLogger(Logger.getInstance(Companion::class.java), MLCompletionLogger.FeatureType.Completion)
  }

  override fun run(editor: Editor,
                   originalFile: PsiFile,
                   suggestionOffset: Int,
                   suggestion: String,
                   fileWithSuggestion: PsiFile,
                   suggestionRange: TextRange): List<SpecialRange> {
    return try {
      // Only elements within suggestionRange are visited, and an element counts as a comment when
      // the supporter says so at its start offset.
      val commentRanges = normalize(SyntaxTraverser.psiTraverser(fileWithSuggestion).onRange(suggestionRange).filter { element: PsiElement ->
        stringLiteralSupporter.isComment(element, element.textRange.startOffset)
      }.toList().map { it.textRange })
      val commentRangesIntersectingWithSuggestion = commentRanges.mapNotNull {
        // A comment ending before the offset is dropped, and one that straddles it is trimmed. For
        // example, comment 10..30 with offset 20 becomes 20..30.
        if (it.endOffset < suggestionOffset) return@mapNotNull null
        if (it.startOffset <= suggestionOffset) return@mapNotNull TextRange(suggestionOffset, it.endOffset)
        return@mapNotNull it
      }

      if (commentRangesIntersectingWithSuggestion.isEmpty()) return emptyList()

      // Without a lexer-based highlighter no attributes can be computed, so nothing is reported.
      val highlighter = editor.highlighter as? LexerEditorHighlighter ?: return emptyList()
      // These are the attributes for the suggestion text laid out from the start of
      // suggestionRange.
      val fullEditorRanges = highlighter.getAttributesFor(
        editor.document,
        suggestionRange.startOffset,
        suggestion
      )
      matchCommentRangesWithAttributes(commentRangesIntersectingWithSuggestion, fullEditorRanges)
    }
    catch (e: Throwable) {
      // The failure is logged rather than rethrown, so the caller gets an empty list.
      LOG.errorIfNotMessage(e)
      emptyList()
    }
  }

  /**
   * Both lists must be sorted by offset and non-overlapping within themselves. Trace: comment
   * [5,15) against highlights [0,8) and [8,20) yields [5,8) and then [8,15).
   */
  @VisibleForTesting
  internal fun matchCommentRangesWithAttributes(
    commentRanges: List<TextRange>,
    highlightedRanges: List<Pair<TextRange, TextAttributes>>
  ): List<CommentRange> {
    val result = mutableListOf<CommentRange>()

    var firstNotIntersectedComment = 0
    var firstNotIntersectedHighlighted = 0
    while (firstNotIntersectedComment < commentRanges.size && firstNotIntersectedHighlighted < highlightedRanges.size) {
      val currentCommentRange = commentRanges[firstNotIntersectedComment]
      val (currentHighlightedRange, currentAttributes) = highlightedRanges[firstNotIntersectedHighlighted]
      // The comment lies entirely before this highlight, so no later highlight can reach it
      // either.
      if (currentCommentRange.endOffset <= currentHighlightedRange.startOffset) {
        firstNotIntersectedComment++
        continue
      }
      if (currentHighlightedRange.endOffset <= currentCommentRange.startOffset) {
        firstNotIntersectedHighlighted++
        continue
      }
      val currentIntersection = currentCommentRange.intersection(currentHighlightedRange)
      // A zero-length comment range, such as one trimmed at its end offset, produces an empty
      // intersection and is skipped here.
      if (currentIntersection != null && !currentIntersection.isEmpty) {
        result.add(CommentRange(currentIntersection, currentAttributes))
      }
      // Advance whichever range ends first, because the other may still overlap the next range; on
      // equal ends the highlight advances.
      if (currentCommentRange.endOffset < currentHighlightedRange.endOffset) firstNotIntersectedComment++
      else firstNotIntersectedHighlighted++
    }
    return result
  }
}
