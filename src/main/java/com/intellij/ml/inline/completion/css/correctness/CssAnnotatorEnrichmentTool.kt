/*
 * Runs the wrapped annotator on one PSI element inside an annotation session, keeps only
 * error-level annotations and turns each into a critical CorrectnessError placed within the
 * suggestion text.
 */
package com.intellij.ml.inline.completion.css.correctness

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.codeInsight.daemon.impl.AnnotationSessionImpl
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.OnRangeElementsEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Returns the list of special ranges in the suggestion that are highlighted by the annotator as errors.
 */
internal open class CssAnnotatorEnrichmentTool(
  private val annotator: Annotator
) : OnRangeElementsEnrichmentTool(EnrichmentTool.Aspect.RED_CODE_ANALYSIS) {

  /**
   * The result is built entirely inside the session callback, so the collected annotations are
   * read while the session is still open.
   */
  override fun runForElement(originalFile: PsiFile, suggestionOffset: Int, suggestion: String, element: PsiElement): List<SpecialRange> {
    // Annotations are computed against the file that holds element, not originalFile, so their
    // offsets are in that file's text.
    val file = element.containingFile

    @Suppress("UnstableApiUsage")
    val result = AnnotationSessionImpl.computeWithSession(file, true, annotator) { session ->
      val holderImpl = session as AnnotationHolderImpl
      // The annotator runs on this single element only; annotations it adds accumulate in the
      // holder that is filtered below.
      holderImpl.runAnnotatorWithContext(element)
      // Warnings and weaker annotations are dropped; any annotation for which
      // getLocationInSuggestion yields null is skipped by mapNotNull, and the rest keep the
      // annotation message.
      session
        .filter { it.severity == HighlightSeverity.ERROR }
        .mapNotNull { getLocationInSuggestion(TextRange(it.startOffset, it.endOffset), suggestionOffset, suggestion)?.let { location ->
          CorrectnessError(location, Severity.CRITICAL, it.message)
        } }
    }
    return result
  }
}
