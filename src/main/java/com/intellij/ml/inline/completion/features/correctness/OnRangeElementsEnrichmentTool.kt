/*
 * Base for enrichment tools that inspect one PSI element at a time. Subclasses return the special
 * ranges for a single element, given the original file and the suggestion's offset and text.
 */
package com.intellij.ml.inline.completion.features.correctness

import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool.Aspect
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

abstract class OnRangeElementsEnrichmentTool(override val aspect: Aspect): EnrichmentTool {

  /**
   * Falls back to Aspect.UNKNOWN.
   */
  @Deprecated("Please specify role")
  constructor() : this(Aspect.UNKNOWN)

  abstract fun runForElement(originalFile: PsiFile,
                             suggestionOffset: Int,
                             suggestion: String,
                             element: PsiElement) : List<SpecialRange>
}
