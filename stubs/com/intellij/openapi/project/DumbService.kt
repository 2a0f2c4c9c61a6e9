// Stand-in for the host platform's dumb mode (indexing in progress) notifications.
package com.intellij.openapi.project

import com.intellij.util.messages.Topic

object DumbService {
  interface DumbModeListener {
    fun enteredDumbMode() = Unit
    fun exitDumbMode() = Unit
  }

  /** Whether [project] is still opening: its startup activities have not all run. */
  @JvmStatic
  fun isDumb(project: Project): Boolean = project is com.intellij.launcher.HostProject && !project.startupJob.isCompleted

  @JvmField
  @Topic.ProjectLevel
  val DUMB_MODE: Topic<DumbModeListener> = Topic("dumb mode", DumbModeListener::class.java)
}
