package com.intellij.indexing.shared.download

import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

/**
 * Told once dumb mode has ended and has not started again for a while.
 */
fun interface ShadeIndexDumbModeListener {
  fun onStableSmartModeDetected()
}

/**
 * A project-level topic that is not broadcast to parent or child buses.
 */
@JvmField
@Topic.ProjectLevel
val shadeIndexDumbModeTrackerTopic: Topic<ShadeIndexDumbModeListener> =
  Topic(ShadeIndexDumbModeListener::class.java, Topic.BroadcastDirection.NONE)

/**
 * Passes the project's dumb mode changes on to [ShadeIndexDumbModeTracker].
 */
internal class ShadeIndexDumbModeTrackerStarter(private val project: Project) : DumbService.DumbModeListener {
  // The tracker service is looked up on each event, so this listener holds only the project.
  override fun enteredDumbMode() {
    project.service<ShadeIndexDumbModeTracker>().enteredDumbMode()
  }

  override fun exitDumbMode() {
    project.service<ShadeIndexDumbModeTracker>().exitDumbMode()
  }
}
