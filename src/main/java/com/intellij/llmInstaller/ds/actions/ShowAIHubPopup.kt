package com.intellij.llmInstaller.ds.actions

import com.intellij.llmInstaller.ui.hub.AIHubPopupAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import kotlinx.coroutines.CoroutineScope

/**
 * Fallback of [DataWranglerAgentCommandAction.perform] when the AI actions manager is absent: opens the AI hub popup, from
 * which the AI plug-ins can be installed.
 */
internal class ShowAIHubPopup(private val actionEvent: AnActionEvent) : suspend (CoroutineScope) -> Unit {
  /**
   * The coroutine scope goes unused; the hub popup opens for actionEvent with default show
   * options.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    AIHubPopupAction.showHubPopup(actionEvent, PopupShowOptionsBuilder())
  }
}
