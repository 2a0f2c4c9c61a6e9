/*
 * Checks the tracker that publishes on shadeIndexDumbModeTrackerTopic once dumb mode has ended and
 * stayed ended for 15 seconds. The first test drives the real tracker through the project's
 * message bus and waits in real time. The second builds its own tracker on a virtual-time scope,
 * so the countdown can be advanced without waiting. Both count signals through a subscription that
 * is released in finally.
 */
package com.intellij.indexing.shared.download

import com.intellij.launcher.Host
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The stable smart-mode signal. */
class ShadeIndexDumbModeTrackerTest {
  /**
   * With JUnit 5's default per-method lifecycle, each test gets its own project over a fresh
   * temporary directory.
   */
  private val project = Host.openProject(Files.createTempDirectory("shared-index-dumb-mode"))

  @Test
  fun `the end of dumb mode is signalled once it has lasted 15 seconds`() {
    val disposable = Disposer.newDisposable()
    val signalled = CountDownLatch(1)
    // The latch opens on the first signal. The subscription lives only as long as disposable.
    project.messageBus.connect(disposable).subscribe(shadeIndexDumbModeTrackerTopic, ShadeIndexDumbModeListener { signalled.countDown() })
    try {
      val start = System.nanoTime()
      // One enter followed by two exits: the second exit restarts the countdown. In between, an
      // unrelated 60-second job is launched in the project scope, which lets the test check that
      // the restart does not cancel other work.
      project.messageBus.syncPublisher(DumbService.DUMB_MODE).enteredDumbMode()
      project.messageBus.syncPublisher(DumbService.DUMB_MODE).exitDumbMode()
      val otherWork = project.coroutineScope.launch { delay(60.seconds) }
      project.messageBus.syncPublisher(DumbService.DUMB_MODE).exitDumbMode()
      assertTrue(otherWork.isActive, "restarting the countdown cancels only the tracker's own wait")
      otherWork.cancel()
      // The countdown restarted just before this point, so the earliest signal is about 15 s after
      // start. No signal may come within 13 s, one must come within a further 10 s (23 s in
      // total), and the measured gap must reach 15 s.
      assertFalse(signalled.await(13, TimeUnit.SECONDS))
      assertTrue(signalled.await(10, TimeUnit.SECONDS))
      assertTrue(System.nanoTime() - start >= 15.seconds.inWholeNanoseconds)
    }
    finally {
      Disposer.dispose(disposable)
    }
  }

  @Test
  fun `dumb mode entered again during the wait, or a later exit, holds the signal back`() {
    // With StandardTestDispatcher, the tracker's coroutines run only when the shared scheduler is
    // advanced. SupervisorJob keeps one failing child from cancelling the scope.
    val scheduler = TestCoroutineScheduler()
    val scope = CoroutineScope(SupervisorJob() + StandardTestDispatcher(scheduler))
    val disposable = Disposer.newDisposable()
    var signals = 0
    project.messageBus.connect(disposable).subscribe(shadeIndexDumbModeTrackerTopic, ShadeIndexDumbModeListener { signals++ })
    val tracker = ShadeIndexDumbModeTracker(project, scope)
    try {
      // Exit at t=0, dumb mode again at t=10, then advance to t=20, past the 15 s mark. No signal
      // arrives, because re-entering dumb mode cancelled the wait.
      tracker.exitDumbMode()
      scheduler.advanceTimeBy(10.seconds)
      tracker.enteredDumbMode()
      scheduler.advanceTimeBy(10.seconds)
      scheduler.runCurrent()
      assertEquals(0, signals, "dumb mode came back during the wait")

      // Exit at t=20 and again at t=30, which restarts the countdown. t=40 is only 10 s after the
      // restart, while t=46 is 16 s after it, so exactly one signal comes then. runCurrent runs
      // tasks that are due exactly at the current virtual time.
      tracker.exitDumbMode()
      scheduler.advanceTimeBy(10.seconds)
      tracker.exitDumbMode()
      scheduler.advanceTimeBy(10.seconds)
      scheduler.runCurrent()
      assertEquals(0, signals, "the second exit restarted the countdown")
      scheduler.advanceTimeBy(6.seconds)
      scheduler.runCurrent()
      assertEquals(1, signals)
    }
    finally {
      // Cancelling the scope stops any tracker wait still pending.
      scope.cancel()
      Disposer.dispose(disposable)
    }
  }
}
