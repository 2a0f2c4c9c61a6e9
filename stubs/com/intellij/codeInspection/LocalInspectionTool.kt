// Stand-in for the host platform's local inspections: a check of a file and the problems it reports.
package com.intellij.codeInspection

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

abstract class LocalInspectionTool {
  open val shortName: String get() = javaClass.simpleName.removeSuffix("Inspection")
  open val id: String get() = shortName
}

/** A problem found on [psiElement], at [textRangeInElement] when only a part of it is meant. */
interface ProblemDescriptor {
  val psiElement: PsiElement
  val textRangeInElement: TextRange?
  val descriptionTemplate: String
  val startElement: PsiElement get() = psiElement
  val highlightType: ProblemHighlightType get() = ProblemHighlightType.GENERIC_ERROR_OR_WARNING
}

enum class ProblemHighlightType { GENERIC_ERROR_OR_WARNING, GENERIC_ERROR, WARNING, WEAK_WARNING, INFORMATION }
