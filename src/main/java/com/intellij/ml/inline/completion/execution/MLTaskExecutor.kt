/*
 * Runs one completion task at a time in the given scope and streams its results through an
 * unbounded channel, returned as a Flow. Each call builds a lazily started job, then polls every
 * 10 ms until it can install that job as the running execution: when none is running, the current
 * one has finished, or the current task allows interruption. The replaced job is cancelled and
 * awaited before the new one starts.
 */
package com.intellij.ml.inline.completion.execution

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.openapi.diagnostic.Logger

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

import org.jetbrains.annotations.ApiStatus

/**
 * Utility to keep track of inference task running.
 *
 * When new task is scheduled and another task is already running the running task is cancelled via [Execution.job] reference.
 * Actual run takes place in [coroutineScope].
 */
@ApiStatus.Internal
abstract class MLTaskExecutor(private val coroutineScope: CoroutineScope) {
  private companion object {
    val LOG = MLCompletionLogger(
      Logger.getInstance(Companion::class.java),
      MLCompletionLogger.FeatureType.Completion
    )
  }

  private data class Execution(val task: MLCompletionTask<*>, val job: Job)

  /**
   * Holds the single active execution and is swapped only by compare-and-set, so two concurrent
   * callers cannot both claim it.
   */
  private val runningExecution = AtomicReference<Execution>()

  suspend fun <T> execute(task: MLCompletionTask<T>): Flow<T> {
    currentCoroutineContext().ensureActive()

    val output = Channel<T>(Channel.UNLIMITED)
    val newExecution = Execution(
      task,
      coroutineScope.launch(start = CoroutineStart.LAZY) {
        withTimeout(task.abortTimeout) {
          try {
            task.execute(output)
          }
          catch (e: Throwable) {
            output.close()
            LOG.errorIfNotMessage(e)
            throw e
          }
        }
      }
    )

    newExecution.job.invokeOnCompletion {
      output.close()
      // Clears the slot only if it still holds this execution, so a newer execution that already
      // replaced it is not erased.
      runningExecution.compareAndSet(newExecution, null)
    }

    try {
      while (true) {
        currentCoroutineContext().ensureActive()

        val curExecution = runningExecution.get()
        if ((curExecution == null ||
             curExecution.job.isCompleted ||
             curExecution.task.canBeInterruptedByNewerTask()) &&
            runningExecution.compareAndSet(curExecution, newExecution)
        ) {
          curExecution?.job?.cancelAndJoin()
          break
        }

        delay(10)
      }
    }
    catch (e: Throwable) {
      // The lazy job never started, so cancelling it completes it and the handler above closes the
      // channel.
      newExecution.job.cancel()
      throw e
    }

    newExecution.job.start()

    return output.receiveAsFlow()
  }
}
