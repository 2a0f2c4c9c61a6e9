// Stand-in for the host platform's scheduler of delayed work on the Swing thread.
package com.intellij.util.concurrency

import javax.swing.Timer
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

class EdtScheduler private constructor() {
  /** A delayed run that can be called off. */
  class Scheduled internal constructor(private val timer: Timer) {
    fun cancel() = timer.stop()
  }

  fun schedule(delay: Duration, task: () -> Unit): Scheduled {
    val timer = Timer(delay.inWholeMilliseconds.toInt()) { task() }
    timer.isRepeats = false
    timer.start()
    return Scheduled(timer)
  }

  fun schedule(delayMillis: Int, task: () -> Unit): Scheduled = schedule(delayMillis.milliseconds, task)

  companion object {
    private val INSTANCE = EdtScheduler()

    @JvmStatic
    fun getInstance(): EdtScheduler = INSTANCE
  }
}
