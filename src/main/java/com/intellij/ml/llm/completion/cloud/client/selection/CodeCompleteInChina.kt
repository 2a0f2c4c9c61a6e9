/*
 * Client-selection strategy that picks the fast code-completion task client. It applies only when
 * the fast task is supported and the staging private task is not. isApplicable makes that
 * decision, and resolveClient then hands back one fixed client. A registry flag can turn on
 * diagnostic logging of the profiles, region and available tasks behind each decision.
 */
package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.gen.tasks.code.complete.llm.fast.CodeCompleteFastTaskDescriptor
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.id.taskId
import ai.grazie.model.task.library.v2.Default
import com.intellij.ide.RegionSettings
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.CodeCompleteTaskClient
import com.intellij.ml.llm.core.models.LlmProfileService
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
@ApiStatus.Internal
internal class CodeCompleteInChina : TaskBackedClientStrategy() {
  override fun getTaskID(): TaskID = CodeCompleteFastTaskDescriptor.taskId(Default.tag)

  /**
   * The registry is read on every access, so changing the key affects the next isApplicable call.
   */
  private val extensiveLoggingEnabled: Boolean
    get() = Registry.get("completion.cloud.loggingForAvailability").asBoolean()

  override suspend fun isApplicable(
    request: CloudCompletionRequest,
    profiles: List<LLMProfileID>
  ): Boolean {
    // Same task ID with only the tag replaced, used purely as a probe for the staging variant.
    val stagingPrivateTask = getTaskID().copy(tag = TaskTag("alibaba-code-completion"))
    // Applicable only when the fast task is supported and the staging private task is not
    val decision = isSupported(getTaskID()) && !isSupported(stagingPrivateTask)
    // With logging off, the decision returns without building a logger.
    if (!extensiveLoggingEnabled) return decision

    // The run block's last expression is decision, so logging never changes the result.
    return MLCompletionLogger(
      Logger.getInstance(CodeCompleteInChina::class.java),
      MLCompletionLogger.FeatureType.Completion
    ).run {
      info("Available profiles: ${profiles.joinToString(", ")}")
      info("Region: ${RegionSettings.getRegion()}")
      // The task list is joined with newlines and follows the colon directly, so the first task
      // sits on the same line.
      info("Available tasks:${service<LlmProfileService>().getAvailableTasks().joinToString("\n")}")
      info("Task to check: ${getTaskID()}, decision: $decision")

      decision
    }
  }

  /**
   * The request and profiles are ignored here. Any caller reaching this gets the fast client
   * whenever isApplicable was true.
   */
  override suspend fun resolveClient(
    request: CloudCompletionRequest,
    profiles: List<LLMProfileID>
  ): CloudCompletionClient<*> = CodeCompleteTaskClient.fast
}
