/*
 * Opens the AI hub popup from an action, which is enabled and visible only when the event has a
 * project. The companion helper builds and shows the popup, so other callers can pass their own
 * show options and keep the popup it returns.
 */
package com.intellij.llmInstaller.ui.hub

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder

/**
 * Opens the AI hub popup.
 */
class AIHubPopupAction : AnAction(), DumbAware {
  companion object {
    fun showHubPopup(event: AnActionEvent, options: PopupShowOptionsBuilder): AIHubPopup? {
      // Without a project no popup is built and the caller gets null.
      val project = event.project ?: return null
      return AIHubPopup(project, event.dataContext).also { it.show(options) }
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    showHubPopup(e, PopupShowOptionsBuilder())
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null
  }

  /**
   * The update reads only the event's project, so it can run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
