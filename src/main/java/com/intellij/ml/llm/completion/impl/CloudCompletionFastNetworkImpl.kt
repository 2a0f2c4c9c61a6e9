/*
 * Sends a fast code-completion task to the AI provider client and returns its streamed response.
 * The params are built into call data, and the optional tag becomes a quota profile. The resulting
 * flow is passed through CompletionStreamingUtils.assertCollectedOnce before it is returned.
 */
package com.intellij.ml.llm.completion.impl

import ai.grazie.gen.tasks.code.complete.llm.fast.CodeCompleteFastTaskParams
import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.id.TaskTag

import com.intellij.ml.inline.completion.api.CloudCompletionFastNetworkAPI
import com.intellij.ml.inline.completion.utils.CompletionStreamingUtils
import com.intellij.ml.llm.core.clients.AiaLlmProviderClient
import com.intellij.ml.llm.grazie.adapters.tasksFacade.CodeCompleteFastTaskCallDataBuilder
import com.intellij.openapi.project.Project

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

object CloudCompletionFastNetworkImpl :
  CloudCompletionFastNetworkAPI<CodeCompleteFastTaskParams, TaskStreamData> {

  override suspend fun sendFastCompletionTask(
    project: Project,
    tag: String?,
    data: CodeCompleteFastTaskParams,
  ): Flow<TaskStreamData> {
    val buildData = CodeCompleteFastTaskCallDataBuilder(data).build()
    val client = AiaLlmProviderClient.Companion.getClient()
    // A null tag sends no quota profile. A null result from the client becomes an empty flow, so
    // callers always receive a Flow.
    return client.sendTaskCallDataRequest(
      project = project,
      data = buildData,
      quotaProfile = tag?.let { TaskTag(it) }
    )?.let { CompletionStreamingUtils.assertCollectedOnce(it) } ?: emptyFlow()
  }
}
