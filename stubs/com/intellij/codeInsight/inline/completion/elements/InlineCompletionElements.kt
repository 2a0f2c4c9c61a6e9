// Stand-in for the host platform's inline completion elements: pieces of gray text, and cutting them.
package com.intellij.codeInsight.inline.completion.elements

import com.intellij.openapi.editor.markup.TextAttributes

interface InlineCompletionElement {
  val text: String
}

/** Text shown with its own attributes. */
data class InlineCompletionTextElement(override val text: String, val attributes: TextAttributes) : InlineCompletionElement

/** Text shown in the editor's gray. */
data class InlineCompletionGrayTextElement(override val text: String) : InlineCompletionElement

/** Cuts elements of one kind. */
interface InlineCompletionElementManipulator {
  fun isApplicable(element: InlineCompletionElement): Boolean

  /** The piece [startOffset, endOffset) of [element]; null when it is empty. */
  fun substring(element: InlineCompletionElement, startOffset: Int, endOffset: Int): InlineCompletionElement?

  companion object {
    private val manipulators = listOf<InlineCompletionElementManipulator>(
      Simple { e, s -> (e as? InlineCompletionTextElement)?.copy(text = s) },
      Simple { e, s -> (e as? InlineCompletionGrayTextElement)?.copy(text = s) },
    )

    @JvmStatic
    fun getApplicable(element: InlineCompletionElement): InlineCompletionElementManipulator? = manipulators.firstOrNull { it.isApplicable(element) }
  }

  private class Simple(private val copy: (InlineCompletionElement, String) -> InlineCompletionElement?) : InlineCompletionElementManipulator {
    override fun isApplicable(element: InlineCompletionElement): Boolean = copy(element, "") != null

    override fun substring(element: InlineCompletionElement, startOffset: Int, endOffset: Int): InlineCompletionElement? =
      if (startOffset >= endOffset) null else copy(element, element.text.substring(startOffset, endOffset))
  }
}
