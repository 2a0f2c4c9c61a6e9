/*
 * Turns a local inspection's problem descriptors into critical CorrectnessError ranges inside an
 * inline completion suggestion, with the base class running the inspection and this class only
 * converting its results.
 */
package com.intellij.ml.inline.completion.css.correctness

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.InspectionBasedEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.psi.PsiFile

/**
 * Returns the list of special ranges in the suggestion.
 *
 * Uses the inspection to gather the results.
 */
internal open class CssSuggestionEnrichmentTool(private val localInspectionTool: LocalInspectionTool) : InspectionBasedEnrichmentTool(localInspectionTool, EnrichmentTool.Aspect.RED_CODE_ANALYSIS) {
  override fun convertInspectionsResults(originalPsi: PsiFile, offset: Int, suggestion: String, problemDescriptors: List<ProblemDescriptor>): List<SpecialRange> {
    // INFORMATION-level problems are ignored, and distinctBy keeps only the first descriptor per
    // start element, so one element yields at most one error.
    return problemDescriptors.filter { it.highlightType != ProblemHighlightType.INFORMATION }.distinctBy { it.startElement }.mapNotNull {
      // Descriptors that getLocationInSuggestion cannot place in the suggestion are dropped; each
      // error carries the inspection id instead of the descriptor text.
      getLocationInSuggestion(it, offset, suggestion)?.let { location ->
        CorrectnessError(location, Severity.CRITICAL, localInspectionTool.id)
      }
    }
  }
}
