// Stand-in for the host platform's callback of an action that ends, done or rejected, later.
package com.intellij.openapi.util

import kotlinx.coroutines.CompletableDeferred

class ActionCallback {
  private val result = CompletableDeferred<Unit>()

  @Volatile
  var error: String? = null
    private set

  val isDone: Boolean get() = result.isCompleted && error == null
  val isProcessed: Boolean get() = result.isCompleted

  fun setDone(): ActionCallback = apply { result.complete(Unit) }

  fun setRejected(): ActionCallback = reject("rejected")

  fun reject(error: String): ActionCallback = apply {
    if (!result.isCompleted) this.error = error
    result.complete(Unit)
  }

  internal suspend fun join() = result.await()
}

/** Suspends until [this] is done or rejected. */
suspend fun ActionCallback.await() = join()

interface CheckedDisposable : com.intellij.openapi.Disposable {
  fun isDisposed(): Boolean
}
