package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskDescriptor
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.taskId
import ai.grazie.model.task.library.v2.Default
import com.intellij.ml.llm.completion.cloud.client.mainEditor.MellumClient
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.core.models.LlmProfileService

/** One rule of choosing the client of a request from the model profiles the service offers. */
abstract class ClientSelectionStrategy {
  /**
   * Tried in the order of ALL. Only the request and the profiles decide.
   */
  abstract suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean

  /**
   * Null means this rule gives no client for the request.
   */
  abstract suspend fun resolveClient(request: CloudCompletionRequest, profiles: List<LLMProfileID>): CloudCompletionClient<*>?

  companion object {
    /** The rules in the order they are tried. */
    val ALL: List<ClientSelectionStrategy> get() = listOf(ForcedModelSelectionStrategy(), TextCompletionStrategy(), MellumSelectionStrategy(), CodeCompleteInChina(),
                                                      DefaultSelectionStrategy())
  }
}

/** A rule for a task of the service: it applies while the service offers the task. */
abstract class TaskBackedClientStrategy : ClientSelectionStrategy() {
  abstract fun getTaskID(): TaskID

  /**
   * Asks the profile service for its available tasks on every call.
   */
  protected fun isSupported(taskId: TaskID): Boolean = taskId in LlmProfileService.getInstance().getAvailableTasks()

  /**
   * Depends on the task alone; the request and the profiles are ignored.
   */
  override suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean = isSupported(getTaskID())
}

/** Languages the code completion model knows go to it while the service offers its task. */
internal class MellumSelectionStrategy : TaskBackedClientStrategy() {
  /**
   * The code completion task under the default tag.
   */
  override fun getTaskID(): TaskID = CodeCompleteMellumTaskDescriptor.taskId(Default.tag)

  /**
   * The kit's language check runs first, so the service's tasks are looked up only for languages
   * the kit sends to this model.
   */
  override suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean =
    request.languageKit.prefersMellum(request) && super.isApplicable(request, profiles)

  /**
   * Never null once the rule applies.
   */
  override suspend fun resolveClient(request: CloudCompletionRequest, profiles: List<LLMProfileID>): CloudCompletionClient<*> = MellumClient
}
