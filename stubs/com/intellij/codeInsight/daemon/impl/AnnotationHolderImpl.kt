// Stand-in for the host platform's annotation session and holder: an annotator run on an element, whose annotations are listed.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class AnnotationHolderImpl internal constructor(private val annotator: Annotator) : ArrayList<Annotation>(), AnnotationHolder {
  /** Runs the session's annotator on [element], adding its annotations here. */
  fun runAnnotatorWithContext(element: PsiElement) {
    annotator.annotate(element, this)
  }
}

object AnnotationSessionImpl {
  /** Gives [block] a fresh holder for [annotator]'s findings in [file] and returns its result. */
  @JvmStatic
  fun <T> computeWithSession(file: PsiFile?, batchMode: Boolean, annotator: Annotator, block: (AnnotationHolder) -> T): T =
    block(AnnotationHolderImpl(annotator))
}
