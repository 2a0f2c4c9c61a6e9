// Stand-in for the host platform's annotators: a check that adds annotations for one element to a holder.
package com.intellij.lang.annotation

import com.intellij.psi.PsiElement

interface Annotator {
  fun annotate(element: PsiElement, holder: AnnotationHolder)
}

/** Where an annotator puts what it finds. */
interface AnnotationHolder

/** One finding of an annotator, at [startOffset]..[endOffset] of the file. */
class Annotation(val startOffset: Int, val endOffset: Int, val severity: HighlightSeverity, val message: String)

/** How bad a finding is; severities with the same name are the same. */
data class HighlightSeverity(val name: String, val value: Int) {
  companion object {
    @JvmField
    val ERROR: HighlightSeverity = HighlightSeverity("ERROR", 400)
  }
}
