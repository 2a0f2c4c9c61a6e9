/*
 * Reports, for an assignment statement in the suggested code, each target name that resolves to a
 * declaration in the project's library scope, as a critical correctness error. The base class
 * hands elements to runForElement. It builds type and resolve contexts for the original file,
 * resolves each plain target expression and maps each hit's text range into suggestion
 * coordinates.
 */
package com.intellij.ml.inline.completion.python.correctness

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.OnRangeElementsEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.ProjectScope
import com.jetbrains.python.psi.PyAssignmentStatement
import com.jetbrains.python.psi.PyTargetExpression
import com.jetbrains.python.psi.resolve.PyResolveContext
import com.jetbrains.python.psi.types.TypeEvalContext

object PyAssignmentToLibraryScopeEnrichmentTool : OnRangeElementsEnrichmentTool(EnrichmentTool.Aspect.RED_CODE_ANALYSIS) {
  override fun runForElement(originalFile: PsiFile, suggestionOffset: Int, suggestion: String, element: PsiElement): List<CorrectnessError> {
    // Any other element kind yields no errors, so only assignments are inspected.
    if (element !is PyAssignmentStatement) return emptyList()
    val typeEvalContext = TypeEvalContext.codeAnalysis(element.project, originalFile)
    val resolveContext = PyResolveContext.defaultContext(typeEvalContext)
    val librariesScope = ProjectScope.getLibrariesScope(element.project)
    // flags assignment targets that resolve to a declaration living in a library file
    return element.targets.asSequence().filterIsInstance<PyTargetExpression>().filter {
      // A target that does not resolve, or whose declaration has no containing file or virtual
      // file, is treated as not in a library.
      it.getReference(resolveContext).resolve()?.containingFile?.virtualFile?.let {
        librariesScope.contains(it)
      } ?: false
    }.mapNotNull {
      // When getLocationInSuggestion gives null for a target's range, mapNotNull drops that target
      // instead of reporting it.
      getLocationInSuggestion(it.textRange, suggestionOffset, suggestion)?.let { range ->
        CorrectnessError(range, Severity.CRITICAL, PyAssignmentToLibraryScopeEnrichmentTool::class.java.simpleName)
      }
    }.toList()
  }
}
