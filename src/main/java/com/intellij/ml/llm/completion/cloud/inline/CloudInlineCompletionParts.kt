package com.intellij.ml.llm.completion.cloud.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.ml.inline.completion.impl.inline.MLCompletionInsertHandler
import com.intellij.ml.inline.completion.impl.inline.MLCompletionSuggestionUpdateManager
import com.intellij.ml.llm.completion.cloud.CloudCompletionBundle
import com.intellij.openapi.editor.Editor
import javax.swing.JComponent
import javax.swing.JLabel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/** The extension of the request's file. */
internal val InlineCompletionRequest.fileExtension: String? get() = file.virtualFile.extension

/** The client property of an editor's content component while its caret shows the indicator. */
const val INDICATOR_KEY: String = "cloud.completion.progress"

/** The indicator never shows before this pause. */
internal val INDICATOR_DEBOUNCE: Duration = 300.milliseconds

internal object CloudInlineCompletionProviderPresentation : InlineCompletionProviderPresentation {
  /**
   * The text comes from the bundle on every call.
   */
  override fun getTooltip(): JComponent = JLabel(CloudCompletionBundle.message("inline.provider.tooltip"))
}

internal class CloudInlineCompletionInsertHandler(id: InlineCompletionProviderID) : MLCompletionInsertHandler(id)

internal class CloudSuggestionUpdateManager(id: InlineCompletionProviderID) : MLCompletionSuggestionUpdateManager(id)

/** Runs the block, and shows the indicator at the caret if the block is still running after the pause. */
internal class BlockWithDelayedIndicator<R>(
  private val block: suspend () -> R,
  private val indicator: CloudInlineProgressIndicator,
) : suspend (CoroutineScope) -> R {
  override suspend fun invoke(scope: CoroutineScope): R {
    val locker = CloudInlineProgressIndicator.Locker()
    val highlightingCanceled = AtomicBoolean(false)
    // The highlight runs beside the block in the given scope and may outlive it until cancelled
    // below.
    val highlighting = scope.launch { DelayedCaretHighlight(locker, highlightingCanceled, indicator).invoke(this) }
    try {
      return block()
    }
    finally {
      // Set before the unlock. The highlight checks this flag right after its wait returns, so
      // finishing the block can never make it show.
      highlightingCanceled.set(true)
      // Releases the highlight's wait when the block ends before the pause.
      locker.unlock()
      // Also stops a highlight that is already showing, which clears the property.
      highlighting.cancel()
    }
  }
}

/** Marks the caret of [editor] as waiting for a suggestion until cancelled. */
internal class CaretHighlightUntilCancelled(private val editor: Editor) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Cleared in finally, so cancelling always removes the mark.
    editor.contentComponent.putClientProperty(INDICATOR_KEY, true)
    try {
      awaitCancellation()
    }
    finally {
      editor.contentComponent.putClientProperty(INDICATOR_KEY, null)
    }
  }
}
