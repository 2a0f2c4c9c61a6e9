/*
 * Turns the results of one SQL inspection into correctness errors for a completion suggestion,
 * reported under the red-code analysis aspect. Each problem descriptor is mapped to a location
 * inside the suggestion, and descriptors for which getLocationInSuggestion finds no location are
 * dropped.
 */
package com.intellij.ml.llm.sql.completion.cloud.enrichment

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.InspectionBasedEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.psi.PsiFile
import com.intellij.sql.inspections.SqlInspectionBase

class SqlInspectionBasedEnrichmentTool(inspection: SqlInspectionBase)
  : InspectionBasedEnrichmentTool(inspection, EnrichmentTool.Aspect.RED_CODE_ANALYSIS) {
  override fun convertInspectionsResults(
    originalPsi: PsiFile,
    offset: Int,
    suggestion: String,
    problemDescriptors: List<ProblemDescriptor>
  ): List<SpecialRange> = problemDescriptors.mapNotNull { mapProblemDescriptor(offset, suggestion, it) }

  /**
   * The elvis `return null` leaves the whole function before any CorrectnessError is built, which
   * lets mapNotNull skip it. Every kept problem is CRITICAL and is tagged with the inspection
   * wrapper's id.
   */
  private fun mapProblemDescriptor(offset: Int, suggestion: String, descriptor: ProblemDescriptor):
    CorrectnessError? = CorrectnessError(
    location = getLocationInSuggestion(descriptor, offset, suggestion) ?: return null,
    severity = Severity.CRITICAL,
    id = toolWrapper.id)
}
