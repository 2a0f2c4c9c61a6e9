/*
 * Defines the payloads a next-edit session reports to the event listeners. They cover the trigger
 * and the provider choice, then the context, prompt, model response and computed diffs, and then
 * the jumps and diffs shown and accepted. A separate data class records the step times.
 * NextEditProviderPerformanceMetrics holds those times in atomic references while a session runs,
 * and reset clears them for the next session.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.annotations.ApiStatus

/** The steps of one next-edit session. */
@ApiStatus.Internal
sealed interface NextEditSessionMessagePayload

/**
 * UNKNOWN lets a trigger be reported even when its cause is not one of the named reasons.
 */
enum class NextEditTriggerReason { UNKNOWN, TYPING, CARET_MOVED, DIRECT_CALL }

enum class NextEditSessionFinishType { ACCEPTED, REJECTED, CANCELLED, FILTERED }

data class NextEditTriggered(val trigger: NextEditTriggerReason) : NextEditSessionMessagePayload

data class NextEditProviderSelected(val providerId: String) : NextEditSessionMessagePayload

class NextEditContextComposed(val payload: String) : NextEditSessionMessagePayload

class NextEditPromptComposed(val prompt: String) : NextEditSessionMessagePayload

class NextEditModelResponse(val generation: String) : NextEditSessionMessagePayload

class NextEditTargetFile(val before: String, val after: String) : NextEditSessionMessagePayload

data class NextEditComputed(val diffs: Int, val totalInsertLength: Int, val totalDeleteLength: Int) : NextEditSessionMessagePayload

object NextEditJumpShown : NextEditSessionMessagePayload

object NextEditJumpAccepted : NextEditSessionMessagePayload

data class NextEditDiffShown(val startOffset: Int, val endOffset: Int) : NextEditSessionMessagePayload

data class NextEditDiffAccepted(
  val index: Int,
  val totalDiffs: Int,
  val startOffset1: Int,
  val endOffset1: Int,
  val startOffset2: Int,
  val endOffset2: Int,
  val insertedLength: Int,
  val deletedLength: Int,
) : NextEditSessionMessagePayload

/**
 * Carries a text message instead of a typed step, so any unexpected state can be reported.
 */
data class NextEditSessionInvalidState(val message: String) : NextEditSessionMessagePayload

/** Times of one session's steps in milliseconds; null where the step did not run. */
data class NextEditPerformanceMetrics(
  val requestWaitingTime: Long?,
  val contextCollectionTime: Long?,
  val clientExecutionTime: Long?,
  val iterationFilterTime: Long?,
  val totalExecutionTime: Long,
)

/** The step times while a session runs. */
internal class NextEditProviderPerformanceMetrics {
  /**
   * Atomic references let a time be set and read from different threads without a lock; null means
   * the step has not been timed.
   */
  val requestWaitingTime = AtomicReference<Long?>(null)
  val contextCollectionTime = AtomicReference<Long?>(null)
  val clientExecutionTime = AtomicReference<Long?>(null)
  val iterationFilterTime = AtomicReference<Long?>(null)

  /**
   * Only the four step times are cleared; this holder keeps no total execution time, unlike
   * NextEditPerformanceMetrics.
   */
  fun reset() {
    listOf(requestWaitingTime, contextCollectionTime, clientExecutionTime, iterationFilterTime).forEach { it.set(null) }
  }
}
