/*
 * Finds SQL parse errors in the file that has the suggestion inserted and reports them as critical
 * errors located within the suggestion. If the nearest leaf before the suggestion that is not
 * whitespace or a comment is an error element, one error covers the whole suggestion. Otherwise
 * each error element inside the suggestion range yields one error, clipped to start at that
 * element.
 */
package com.intellij.ml.llm.sql.completion.cloud.enrichment

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.RawEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.getPrevLeafs
import com.intellij.psi.util.startOffset
import com.intellij.sql.psi.SqlFile

class SqlSyntaxErrorEnrichmentTool : RawEnrichmentTool(EnrichmentTool.Aspect.RED_CODE_ANALYSIS) {

  override fun run(
    editor: Editor,
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    fileWithSuggestion: PsiFile,
    suggestionRange: TextRange,
    sessionLogger: MLCompletionSessionEventsReporter?
  ): List<SpecialRange> {
    // Only SQL files are checked; any other file yields no errors.
    if (originalFile !is SqlFile) return listOf()

    // If no element is found at the start offset, prevLeaf is null and the traversal below runs
    // instead.
    val prevLeaf = fileWithSuggestion.findElementAt(suggestionRange.startOffset)?.getPrevLeafs()?.firstOrNull {
      it !is PsiWhiteSpace && it !is PsiComment
    }
    // a syntax error right before the suggestion marks the whole suggestion
    if (prevLeaf is PsiErrorElement) return listOf(
      getCorrectnessError(prevLeaf, suggestionRange, suggestionRange, suggestion)
    )

    return fileWithSuggestion.let { SyntaxTraverser.psiTraverser<PsiElement>(it).onRange(suggestionRange) }.filterIsInstance<PsiErrorElement>().map {
      // Covers the span from the error's start to the end of the suggestion. For a suggestion at
      // 10..30, an error at 18 gives 18..30 and one starting at 5 gives 10..30. An error starting
      // past 30 does not intersect, so the whole range is used.
      val range = suggestionRange.intersection(TextRange(it.startOffset, Int.MAX_VALUE)) ?: suggestionRange
      getCorrectnessError(it, range, suggestionRange, suggestion)
    }
  }

  /**
   * The error id is the parser's error description. If the range cannot be placed inside the
   * suggestion, the whole suggestion, 0 to its length, is marked.
   */
  private fun getCorrectnessError(
    errorElement: PsiErrorElement,
    rangeInFile: TextRange,
    suggestionRange: TextRange,
    suggestion: String
  ): CorrectnessError = CorrectnessError(
    location = getLocationInSuggestion(rangeInFile, suggestionRange.startOffset, suggestion) ?: TextRange(0, suggestion.length),
    severity = Severity.CRITICAL,
    id = errorElement.errorDescription
  )

}
