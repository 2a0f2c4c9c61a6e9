/*
 * Defines the AI hub action group for the cloud completion policy. On each update it reads the
 * current policy from settings and puts its name beside the group title as a comment. It also
 * supplies the footer text that the hub popup shows.
 */
package com.intellij.ml.llm.completion.cloud.action

import com.intellij.llmInstaller.ui.LLMInstallerUIUtil
import com.intellij.llmInstaller.ui.hub.AIHubPopup
import com.intellij.ml.llm.completion.cloud.CloudCompletionBundle
import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionPolicy
import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionSettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAware

internal class CompletionPolicyGroup : DefaultActionGroup(), DumbAware, AIHubPopup.GroupWithAdText {
  override fun update(e: AnActionEvent) {
    // This when is used as a value with no else branch, so adding a policy without a matching
    // branch here fails to compile.
    val policyName = when (CloudCompletionSettings.getInstance().state.policy) {
      CloudCompletionPolicy.Creative -> CloudCompletionBundle.message("action.AIHub.CompletionPolicyCreative.text")
      CloudCompletionPolicy.Balanced -> CloudCompletionBundle.message("action.AIHub.CompletionPolicyBalanced.text")
      CloudCompletionPolicy.Focused -> CloudCompletionBundle.message("action.AIHub.CompletionPolicyFocused.text")
    }
    with(e.presentation) {
      text = LLMInstallerUIUtil.appendTextAndComment(CloudCompletionBundle.message("group.AIHub.CompletionPolicy.text"), policyName)
      // The group is kept disabled and hidden whatever policy text was computed above.
      isEnabledAndVisible = false
    }
  }

  /**
   * Update runs on a background thread, so it reads only settings and bundle messages.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun getAdText(): String = CloudCompletionBundle.message("group.AIHub.CompletionPolicy.footer")
}
