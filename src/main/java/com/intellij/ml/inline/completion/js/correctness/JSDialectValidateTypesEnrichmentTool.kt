/*
 * Turns the problems reported by a JavaScript-dialect type-validation inspection into correctness
 * errors for an inline completion suggestion. Each problem descriptor is filtered, placed within
 * the suggestion and labelled by matching its description template. Problems whose quick fix shows
 * that the code is still being typed are treated as relaxed and dropped.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.lang.javascript.psi.JSNewExpression
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.validation.fixes.JSChangeSignatureFix
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementAllMembersFix
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.InspectionBasedEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.parentOfType

abstract class JSDialectValidateTypesEnrichmentTool(localInspectionTool: LocalInspectionTool) : InspectionBasedEnrichmentTool(localInspectionTool, EnrichmentTool.Aspect.RED_CODE_ANALYSIS) {
  override fun convertInspectionsResults(originalPsi: PsiFile, offset: Int, suggestion: String, problemDescriptors: List<ProblemDescriptor>): List<CorrectnessError> {
    // A descriptor is dropped when it is relaxed or when no location inside the suggestion is
    // found for it.
    return problemDescriptors.mapNotNull {
      val errorType = getErrorSeverity(originalPsi, it)
      if (isRelaxed(it)) return@mapNotNull null
      val locationInSuggestion = getLocationInSuggestion(it, offset, suggestion) ?: return@mapNotNull null
      // The error label is the name of the matched JSInspectionMessages entry, not the message
      // text itself.
      val error = JSInspectionMessages.fromMessage(it.descriptionTemplate).name
      CorrectnessError(locationInSuggestion, errorType, error)
    }
  }

  private fun getErrorSeverity(originalPsi: PsiFile, problemDescriptor: ProblemDescriptor): Severity {
    // Every kept problem is critical; neither the file nor the descriptor is consulted.
    return Severity.CRITICAL
  }

  private fun isRelaxed(problemDescriptor: ProblemDescriptor): Boolean {
    // A descriptor without fixes is never relaxed.
    val fixes = problemDescriptor.fixes ?: return false
    // The first fix of either handled kind decides the result, so any later fixes are not
    // examined.
    for (fix in fixes) {
      if (fix is TypeScriptImplementAllMembersFix) {
        val startElement = fix.startElement
        // Relaxed only for an object literal with no properties yet, such as a freshly typed {}.
        if (startElement is JSObjectLiteralExpression) return startElement.properties.isEmpty()
        if (startElement is JSClass) return startElement.members.none()
      }
      else if (fix is JSChangeSignatureFix) {
        // relaxed when the enclosing constructor call is still incomplete
        val newExpression = problemDescriptor.psiElement!!.parentOfType<JSNewExpression>()
        // The last child of the new expression's last child is checked; a missing new expression
        // gives null here, so the problem is not relaxed.
        val lastChild = newExpression?.lastChild?.lastChild
        return lastChild is PsiErrorElement
      }
    }
    return false
  }
}
