// Stand-in for the host platform's progress indicators and cancellation.
package com.intellij.openapi.progress

import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive

class ProcessCanceledException @JvmOverloads constructor(cause: Throwable? = null) : CancellationException(cause?.message),
  com.intellij.openapi.diagnostic.ControlFlowException

class EmptyProgressIndicator : ProgressIndicatorBase()

abstract class ProgressManager {
  abstract val progressIndicator: ProgressIndicator?

  /** Runs [process] with [indicator] as the current indicator of this thread. */
  abstract fun runProcess(process: Runnable, indicator: ProgressIndicator?)

  /** Runs [runnable] with no current indicator, so cancellation checks inside it pass. */
  fun executeNonCancelableSection(runnable: Runnable) = runProcess(runnable, null)

  fun <T, E : Exception> computeInNonCancelableSection(computable: com.intellij.openapi.util.ThrowableComputable<T, E>): T {
    var result: Result<T>? = null
    runProcess({ result = runCatching { computable.compute() } }, null)
    return result!!.getOrThrow()
  }

  /** Runs [task] on a pooled thread under an indicator of its own; a cancelled task gets onCancel. */
  fun run(task: Task) {
    val indicator = ProgressIndicatorBase()
    com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread {
      try {
        runProcess({ task.run(indicator) }, indicator)
        if (indicator.isCanceled) task.onCancel() else task.onSuccess()
      }
      catch (e: ProcessCanceledException) {
        task.onCancel()
      }
      catch (e: Throwable) {
        task.onThrowable(e)
      }
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): ProgressManager = com.intellij.openapi.components.service()

    @JvmStatic
    fun checkCanceled() {
      getInstance().progressIndicator?.checkCanceled()
    }
  }
}

/** Throws when the calling coroutine was cancelled. */
suspend fun checkCanceled() {
  kotlinx.coroutines.currentCoroutineContext().ensureActive()
}

/** Runs the blocking [action] under a progress indicator that the coroutine's cancellation cancels. */
suspend fun <T> coroutineToIndicator(action: () -> T): T {
  kotlinx.coroutines.currentCoroutineContext().ensureActive()
  // No indicator is set up here, unlike the platform, so cancelling the coroutine mid-action does
  // not stop it.
  return action()
}

/** Runs the blocking [action] from a blocking context under the current progress indicator. */
fun <T> blockingContextToIndicator(action: () -> T): T = action()
