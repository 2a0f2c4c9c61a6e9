/*
 * Base for YAML enrichment tools that wrap a local inspection and turn its problem descriptors
 * into correctness errors for a completion suggestion. A subclass passes in the inspection. The
 * same instance goes to the inspection-based parent and is also kept here to label the results.
 */
package com.intellij.ml.llm.yaml.completion.correctness

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.InspectionBasedEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.psi.PsiFile

abstract class YamlEnrichmentBaseTool(private val localInspectionTool: LocalInspectionTool)
  : InspectionBasedEnrichmentTool(localInspectionTool, EnrichmentTool.Aspect.RED_CODE_ANALYSIS) {

  override fun convertInspectionsResults(originalPsi: PsiFile,
                                         offset: Int,
                                         suggestion: String,
                                         problemDescriptors: List<ProblemDescriptor>): List<SpecialRange> {

    // Each descriptor is mapped into suggestion coordinates, and descriptors that do not map are
    // dropped. Every kept error is critical and uses the inspection's id, not the descriptor's own
    // message, as its description.
    return problemDescriptors.mapNotNull {
      CorrectnessError(
        locationInSuggestion = getLocationInSuggestion(it, offset, suggestion) ?: return@mapNotNull null,
        severity = Severity.CRITICAL,
        descriptionTemplate = localInspectionTool.id
      )
    }
  }
}
