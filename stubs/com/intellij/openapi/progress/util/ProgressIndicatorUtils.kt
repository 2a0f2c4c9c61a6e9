// Stand-in for the host platform's progress helpers: waiting for a future while honouring cancellation.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object ProgressIndicatorUtils {
  @JvmStatic
  fun <T> awaitWithCheckCanceled(future: Future<T>, indicator: ProgressIndicator?): T {
    while (true) {
      indicator?.checkCanceled()
      try {
        return future.get(10, TimeUnit.MILLISECONDS)
      }
      catch (_: TimeoutException) {
      }
      catch (e: ExecutionException) {
        throw e.cause ?: e
      }
    }
  }
}
