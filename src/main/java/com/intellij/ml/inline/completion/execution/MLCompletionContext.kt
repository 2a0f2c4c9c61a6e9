package com.intellij.ml.inline.completion.execution

import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import kotlinx.coroutines.channels.SendChannel
import kotlin.time.Duration
import org.jetbrains.annotations.ApiStatus

/** What a model is asked with, composed for one request. */
@ApiStatus.Internal
abstract class MLCompletionContext {
  /**
   * The request state that this context was composed from.
   */
  abstract val requestSnapshot: MLCompletionRequest.Snapshot
}

/** One model call; [MLTaskExecutor] runs one at a time. */
@ApiStatus.Internal
interface MLCompletionTask<T> {
  /** The call is cancelled when it runs longer. */
  val abortTimeout: Duration

  /** Sends the results to [output]. */
  suspend fun execute(output: SendChannel<T>)

  /** Whether a newer task may cancel this one while it runs. */
  fun canBeInterruptedByNewerTask(): Boolean = true
}
