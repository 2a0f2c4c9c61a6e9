/*
 * Data Wrangler command that starts the AI agent when a DSAiActionsManager service is present.
 * Otherwise it shows the AI hub popup from a coroutine on the EDT.
 */
package com.intellij.llmInstaller.ds.actions

import com.intellij.dataWrangler.impl.service.DataWranglerService
import com.intellij.dataWrangler.llm.AICommandAction
import com.intellij.dataspell.llm.DSAiActionsManager
import com.intellij.llmInstaller.LLMIcons
import com.intellij.llmInstaller.ds.DataSpellLLMInstallerBundle
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceOrNull
import com.intellij.openapi.project.Project

import javax.swing.Icon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DataWranglerAgentCommandAction: AICommandAction {
  override val name: String
    get() = DataSpellLLMInstallerBundle.message("data.wrangler.transform.with.ai.command.action.name")

  override val icon: Icon
    get() = LLMIcons.Previous.AiAssistantColored

  /**
   * If no DSAiActionsManager service is registered, the action counts as available, so the popup
   * fallback can still be reached.
   */
  override fun isAvailable(project: Project): Boolean =
    serviceOrNull<DSAiActionsManager>()?.isDataWranglerAgentActionAvailable(project) ?: true

  override fun perform(actionEvent: AnActionEvent) {
    // Without a project there is no service scope to launch in, so the action does nothing.
    val project = actionEvent.project ?: return

    serviceOrNull<DSAiActionsManager>()?.let {
      // The early return keeps the hub popup from also appearing after the agent starts.
      it.invokeDataWranglerAgent(project)
      return
    }

    // ShowAIHubPopup(actionEvent) is the coroutine body, run on the EDT in the project's
    // DataWranglerService scope.
    project.service<DataWranglerService>().coroutineScope.launch(Dispatchers.EDT, block = ShowAIHubPopup(actionEvent))
  }
}
