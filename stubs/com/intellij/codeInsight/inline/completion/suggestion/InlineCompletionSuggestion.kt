// Stand-in for the host platform's inline completion suggestion: the gray-text elements shown at the caret.
package com.intellij.codeInsight.inline.completion.suggestion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

interface InlineCompletionSuggestion {
  val elements: Flow<InlineCompletionElement>

  /** Shows nothing. */
  object Empty : InlineCompletionSuggestion {
    override val elements: Flow<InlineCompletionElement> = emptyFlow()
  }

  companion object {
    fun of(elements: List<InlineCompletionElement>): InlineCompletionSuggestion = object : InlineCompletionSuggestion {
      override val elements: Flow<InlineCompletionElement> = flowOf(*elements.toTypedArray())
    }
  }
}
