// Stand-in for the host platform's dumb mode (indexing in progress) notifications.
package com.intellij.openapi.project

import com.intellij.util.messages.Topic

object DumbService {
  interface DumbModeListener {
    fun enteredDumbMode() = Unit
    fun exitDumbMode() = Unit
  }

  @JvmField
  @Topic.ProjectLevel
  val DUMB_MODE: Topic<DumbModeListener> = Topic("dumb mode", DumbModeListener::class.java)
}
