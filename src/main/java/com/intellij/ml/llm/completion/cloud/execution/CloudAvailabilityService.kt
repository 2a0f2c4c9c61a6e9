/*
 * Counts registered failures; each third one clears the count and starts a one-minute pause during
 * which shouldSkipDueToUnavailability answers true.
 */
package com.intellij.ml.llm.completion.cloud.execution

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Pauses cloud completion for a while after several requests in a row found no client. */
@Service(Service.Level.APP)
class CloudAvailabilityService {
  private val failures = AtomicInteger()
  private val pausedUntil = AtomicLong()

  fun registerFailed() {
    // The atomic increment counts each failure once across threads; a third failure at time t
    // resets the count and pauses until t + 60000 ms.
    if (failures.incrementAndGet() >= FAILURES_BEFORE_PAUSE) {
      failures.set(0)
      pausedUntil.set(System.currentTimeMillis() + PAUSE_MS)
    }
  }

  fun shouldSkipDueToUnavailability(): Boolean = System.currentTimeMillis() < pausedUntil.get()

  companion object {
    private const val FAILURES_BEFORE_PAUSE = 3
    private const val PAUSE_MS = 60_000L

    fun getInstance(): CloudAvailabilityService = service()
  }
}
