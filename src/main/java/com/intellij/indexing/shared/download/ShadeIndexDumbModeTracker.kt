/*
 * Publishes a stable-smart-mode event on the project's message bus once dumb mode has been left
 * and not re-entered for 15 seconds. enteredDumbMode records the entry time, and exitDumbMode
 * restarts a delayed check that compares that time with the exit time.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

@Service(Service.Level.PROJECT)
internal class ShadeIndexDumbModeTracker(private val project: Project, private val scope: CoroutineScope) : Disposable {
  private var lastDumbModeEnter: Long = now()

  private fun now(): Long = System.nanoTime()
  override fun dispose() {
  }

  fun enteredDumbMode() {
    lastDumbModeEnter = now()
  }

  fun exitDumbMode() {
    val lastDumbModeExit = now()

    // Cancelling earlier waits means only the latest exit can publish, so several quick exits give
    // one notification.
    scope.coroutineContext.job.cancelChildren()
    scope.launch {
      delay(15.seconds)

      // only notify if dumb mode was not entered again during the wait
      if (lastDumbModeEnter <= lastDumbModeExit) {
        readAction {
          // The project may have been disposed during the 15-second delay, so this is checked just
          // before publishing.
          if (!project.isDisposed) {
            project.messageBus.syncPublisher(shadeIndexDumbModeTrackerTopic).onStableSmartModeDetected()
          }
        }
      }
    }
  }
}
