// Stand-in for the host platform's action listener topic: hears actions run through ActionUtil.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.util.messages.Topic

interface AnActionListener {
  fun afterActionPerformed(action: AnAction, event: AnActionEvent, result: AnActionResult) {}

  companion object {
    @JvmField val TOPIC: Topic<AnActionListener> = Topic("action changes", AnActionListener::class.java)
  }
}
