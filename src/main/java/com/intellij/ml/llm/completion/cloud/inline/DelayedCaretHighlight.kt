/*
 * Waits for one of two events before highlighting the caret: its own debounce timer ends, or the
 * locker is unlocked earlier by someone else. It then highlights unless highlightingCanceled has
 * been set. With adaptive debounce on, the wait is the larger of the adaptive estimate and
 * INDICATOR_DEBOUNCE, using the registry tier2 value in milliseconds as the base. Otherwise the
 * wait is INDICATOR_DEBOUNCE alone.
 */
package com.intellij.ml.llm.completion.cloud.inline

import com.intellij.ml.llm.completion.cloud.inline.debounce.CloudCompletionAdaptiveDebounceCalculator
import com.intellij.ml.llm.completion.cloud.inline.debounce.CloudCompletionDebounce
import com.intellij.openapi.util.registry.Registry
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DelayedCaretHighlight(
  private val startHighlightingLocker: CloudInlineProgressIndicator.Locker,
  private val highlightingCanceled: AtomicBoolean,
  private val indicator: CloudInlineProgressIndicator
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Unlocks after the debounce unless the locker was unlocked earlier
    val unlockJob = scope.launch {
      // The registry integer is taken as milliseconds, so 200 becomes a 200 ms base.
      val base = Registry.intValue("completion.cloud.debounce.tier2").toDuration(DurationUnit.MILLISECONDS)
      if (CloudCompletionDebounce.adaptiveDebounceIsActive) {
        val adaptiveDebounce = CloudCompletionAdaptiveDebounceCalculator.getInstance(indicator.request.project).expectedDebounce(base)
        // maxOf keeps the floor: an adaptive estimate shorter than INDICATOR_DEBOUNCE is replaced
        // by INDICATOR_DEBOUNCE.
        delay(maxOf(adaptiveDebounce, INDICATOR_DEBOUNCE))
      } else {
        delay(INDICATOR_DEBOUNCE)
      }
      startHighlightingLocker.unlock()
    }
    // Returns on whichever unlock comes first, the timer's or an external one.
    startHighlightingLocker.await()
    // Stops the pending delay, which would otherwise keep running as a child of scope after the
    // gate opens early.
    unlockJob.cancel()
    // Checked after the gate, so a cancellation during the wait prevents any highlight.
    if (!highlightingCanceled.get()) {
      indicator.highlightCaret()
    }
  }
}
