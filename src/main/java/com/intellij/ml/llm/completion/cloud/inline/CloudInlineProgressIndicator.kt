/*
 * Runs a suspending completion block and, if the completionIndicator setting is on, shows a caret
 * highlight as a progress indicator around it. Otherwise the block runs directly with no
 * indicator. The indicator path goes through BlockWithDelayedIndicator inside a coroutineScope.
 * highlightCaret runs the highlighting on the EDT for the request's editor, and Locker is a
 * one-shot gate that decides when highlighting may start.
 */
package com.intellij.ml.llm.completion.cloud.inline

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionSettings
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class CloudInlineProgressIndicator(internal val request: CloudCompletionRequest) {
  suspend fun <R> displayDuring(block: suspend () -> R): R {
    // The setting is read on each call, so a change applies to the next request.
    if (!CloudCompletionSettings.getInstance().state.completionIndicator) {
      return block()
    }
    return coroutineScope(BlockWithDelayedIndicator(block, this))
  }

  internal suspend fun highlightCaret() {
    val editor = request.parameters.editor
    // Suspends the caller until CaretHighlightUntilCancelled returns on the EDT.
    withContext(Dispatchers.EDT, CaretHighlightUntilCancelled(editor))
  }

  /** Let's not show the progress indicator if the suggestion arrives very quickly */
  internal class Locker {
    // Capacity 1 keeps an unlock() that happens before await()
    private val channel = Channel<Unit>(capacity = 1)

    fun unlock() {
      // trySend then close makes a second unlock harmless: sending to the closed channel just
      // fails, and close returns false.
      channel.trySend(Unit)
      channel.close()
    }

    suspend fun await() {
      // After close, the buffered Unit is still delivered, so one await after unlock returns. A
      // second await finds the channel closed and empty, and receive throws.
      channel.receive()
    }
  }
}
