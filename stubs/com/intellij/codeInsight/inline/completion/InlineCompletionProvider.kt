// Stand-in for the host platform's inline completion providers: asked in turn for an editor event, the first enabled one gives the gray-text suggestion.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.openapi.extensions.ExtensionPointName
import javax.swing.JComponent

data class InlineCompletionProviderID(val id: String)

/** How a provider presents itself beside its suggestions. */
interface InlineCompletionProviderPresentation {
  fun getTooltip(): JComponent
}

interface InlineCompletionProvider {
  val id: InlineCompletionProviderID

  fun isEnabled(event: InlineCompletionEvent): Boolean

  suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<InlineCompletionProvider> = ExtensionPointName("com.intellij.inline.completion.provider")
  }
}

/** The suggestion's elements as text. */
suspend fun InlineCompletionSuggestion.text(): String {
  val text = StringBuilder()
  elements.collect { element: InlineCompletionElement -> text.append(element.text) }
  return text.toString()
}
