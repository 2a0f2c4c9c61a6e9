/*
 * Base for enrichment tools built on a local inspection. The inspection is wrapped once in a
 * LocalInspectionToolWrapper at construction. Subclasses turn the resulting problem descriptors
 * into special ranges within the suggestion.
 */
package com.intellij.ml.inline.completion.features.correctness

import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool.Aspect
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

abstract class InspectionBasedEnrichmentTool(localInspectionTool: LocalInspectionTool, override val aspect: Aspect) : EnrichmentTool {
  val toolWrapper: LocalInspectionToolWrapper = LocalInspectionToolWrapper(localInspectionTool)

  /**
   * Falls back to Aspect.UNKNOWN when no aspect is given.
   */
  @Deprecated("Please specify role")
  constructor(localInspectionTool: LocalInspectionTool) : this(localInspectionTool, Aspect.UNKNOWN)

  abstract fun convertInspectionsResults(
    originalPsi: PsiFile,
    offset: Int,
    suggestion: String,
    problemDescriptors: List<ProblemDescriptor>
  ): List<SpecialRange>

  /**
   * Maps the descriptor to its range in the file, then to a range relative to the suggestion
   * through the shared overload. A null result from that overload is passed straight through.
   */
  protected fun getLocationInSuggestion(problemDescriptor: ProblemDescriptor, offset: Int, suggestion: String): TextRange? {
    return getLocationInSuggestion(getErrorRangeInFile(problemDescriptor), offset, suggestion)
  }
}
