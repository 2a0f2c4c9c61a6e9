// Stand-in for the host platform's inline completion requests: what asked for a completion, where.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import java.util.concurrent.atomic.AtomicLong

/** What started a request. */
sealed interface InlineCompletionEvent {
  /** The user asked for a completion with the action. */
  class DirectCall(val editor: Editor) : InlineCompletionEvent

  /** The user typed. */
  class DocumentChange(val editor: Editor) : InlineCompletionEvent

  /** The user deleted a character before the caret. */
  class Backspace(val editor: Editor) : InlineCompletionEvent

  /** A suggestion was just inserted. */
  class SuggestionInserted(val editor: Editor) : InlineCompletionEvent

  /** The editor the event happened in. */
  val eventEditor: Editor
    get() = when (this) {
      is DirectCall -> editor
      is DocumentChange -> editor
      is Backspace -> editor
      is SuggestionInserted -> editor
    }
}

class InlineCompletionRequest(
  val event: InlineCompletionEvent,
  val file: PsiFile,
  val editor: Editor,
  val document: Document,
  val startOffset: Int,
  val endOffset: Int,
  /** The editor of an injected fragment at the caret, if there is one. */
  val injectedEditor: Editor? = null,
) {
  val requestId: Long = nextId.incrementAndGet()

  private companion object {
    val nextId = AtomicLong()
  }
}
