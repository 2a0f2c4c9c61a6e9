// Stand-in for the host platform's tool window events topic.
package com.intellij.openapi.wm.ex

import com.intellij.util.messages.Topic

interface ToolWindowManagerListener {
  fun stateChanged(toolWindowManager: com.intellij.openapi.wm.ToolWindowManager) {}

  companion object {
    @JvmField val TOPIC: Topic<ToolWindowManagerListener> = Topic("tool window events", ToolWindowManagerListener::class.java)
  }
}
