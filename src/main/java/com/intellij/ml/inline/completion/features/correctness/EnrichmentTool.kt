package com.intellij.ml.inline.completion.features.correctness

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/** One check of a suggestion, for one [aspect]. */
interface EnrichmentTool {
  val aspect: Aspect

  /** [rangeInFile] in offsets of a suggestion inserted at [offset], cut to the suggestion; null when they do not meet. */
  fun getLocationInSuggestion(rangeInFile: TextRange, offset: Int, suggestion: String): TextRange? =
    com.intellij.ml.inline.completion.features.correctness.getLocationInSuggestion(rangeInFile, offset, suggestion)

  enum class Aspect { HIGHLIGHTING, COMMENTS, RED_CODE_ANALYSIS, UNKNOWN }
}

/** Marks the parts of a suggestion: errors, comments and highlighted ranges. */
interface SuggestionEnricher {
  data class Enrichment(val specialRanges: List<SpecialRange>)

  /**
   * offset is where the suggestion would be inserted, and suffix is the text after it. Ranges in
   * the result use offsets of the suggestion.
   */
  fun enrich(
    editor: Editor,
    file: PsiFile,
    offset: Int,
    suggestion: String,
    suffix: String,
    aspects: Set<EnrichmentTool.Aspect>,
    sessionLogger: MLCompletionSessionEventsReporter?,
    matchedSymbolsIndices: Set<Int>?,
  ): Enrichment

  /** Marks nothing. */
  object Empty : SuggestionEnricher, DumbAware {
    /**
     * Every argument is ignored and no ranges are given. It is DumbAware, so it may run while the
     * indexes are being built.
     */
    override fun enrich(editor: Editor, file: PsiFile, offset: Int, suggestion: String, suffix: String, aspects: Set<EnrichmentTool.Aspect>,
                        sessionLogger: MLCompletionSessionEventsReporter?, matchedSymbolsIndices: Set<Int>?): Enrichment = Enrichment(emptyList())
  }
}
