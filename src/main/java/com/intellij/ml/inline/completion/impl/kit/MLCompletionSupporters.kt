package com.intellij.ml.inline.completion.impl.kit

import com.intellij.psi.PsiElement

/** Whether a language's proposals may span several lines. */
interface MLCompletionMultilineSupporter {
  val allowsMultiline: Boolean

  companion object {
    /**
     * ALWAYS allows multi-line proposals; EMPTY never does.
     */
    val ALWAYS: MLCompletionMultilineSupporter = object : MLCompletionMultilineSupporter {
      override val allowsMultiline: Boolean get() = true
    }
    val EMPTY: MLCompletionMultilineSupporter = object : MLCompletionMultilineSupporter {
      override val allowsMultiline: Boolean get() = false
    }
  }
}

/** Tells the comments and string literals of a language. */
interface MLCompletionStringLiteralSupporter {
  fun isComment(element: PsiElement, offset: Int): Boolean

  companion object {
    val EMPTY: MLCompletionStringLiteralSupporter = object : MLCompletionStringLiteralSupporter {
      // EMPTY treats nothing as a comment, so no location is excluded as being inside one.
      override fun isComment(element: PsiElement, offset: Int): Boolean = false
    }
  }
}

/** Gives the text that follows a proposal once it is inserted before [lineSuffix], the rest of the caret line. */
interface MLCompletionEnclosuresSupporter {
  fun getSuffix(suggestion: String, lineSuffix: String): String
}

/** Keeps the rest of the line as it is. */
open class MLCompletionEnclosuresSupporterBase : MLCompletionEnclosuresSupporter {
  /**
   * lineSuffix is returned unchanged, so nothing is added or removed after the inserted proposal,
   * whatever it contains.
   */
  override fun getSuffix(suggestion: String, lineSuffix: String): String = lineSuffix
}

/** Tells the caret locations where no completion is asked for. */
interface MLCompletionSkipLocationSupporter {
  /** Skips no location. */
  open class Base : MLCompletionSkipLocationSupporter
}

enum class MultilinePolicyType { SUITABLE, RELAXED_V2, NEVER }

enum class MidLineInvocationPolicy { STRICT, RELAXED_V1 }

/** How a proposal is shown while the model still generates it. */
enum class StreamingPolicy { SINGLE, FIRST_LINE_THEN_REST, STREAMING_V1 }
