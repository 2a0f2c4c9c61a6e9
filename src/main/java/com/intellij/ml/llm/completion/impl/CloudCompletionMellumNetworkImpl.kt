/*
 * Sends a Mellum code-completion task to the AI provider client and returns the streamed response.
 * buildTaskData picks between the web builder and the standard builder by asking MellumRouting
 * whether the file's extension is supported by Mellum web. The chosen call data is then sent, the
 * stream goes through assertCollectedOnce, and a null result becomes an empty flow.
 */
package com.intellij.ml.llm.completion.impl

import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskParams
import ai.grazie.model.task.data.v3.TaskStreamData

import com.intellij.ml.inline.completion.api.CloudCompletionMellumNetworkAPI
import com.intellij.ml.inline.completion.utils.CompletionStreamingUtils
import com.intellij.ml.llm.completion.cloud.kit.universal.MellumRouting
import com.intellij.ml.llm.core.clients.AiaLlmProviderClient
import com.intellij.ml.llm.grazie.adapters.tasksFacade.CodeCompleteMellumTaskCallDataBuilder
import com.intellij.ml.llm.grazie.adapters.tasksFacade.CodeCompleteMellumWebTaskCallDataBuilder
import com.intellij.ml.llm.grazie.adapters.tasksFacade.PrivacySafeTaskCallData
import com.intellij.ml.llm.grazie.util.CloudCompletionMellumParamsForJSOnlyAndOnlyWhileWeDoNotUpdateLibrariesNetworkImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

object CloudCompletionMellumNetworkImpl :
  CloudCompletionMellumNetworkAPI<CodeCompleteMellumTaskParams, TaskStreamData> {

  override suspend fun sendMellumCompletionTask(
    project: Project,
    params: CodeCompleteMellumTaskParams,
  ): Flow<TaskStreamData> {
    val data = buildTaskData(params)
    val client = AiaLlmProviderClient.getClient()
    // Unlike the fast path, no quota profile is passed here.
    return client.sendTaskCallDataRequest(
      project = project,
      data = data
    )?.let { CompletionStreamingUtils.assertCollectedOnce(it) } ?: emptyFlow()
  }

  private fun buildTaskData(params: CodeCompleteMellumTaskParams): PrivacySafeTaskCallData {
    // Languages routed to the Mellum web API use a separate parameter type
    return if (shouldBeCalledMellumWeb(params)) {
      // The params are first converted by the of function, because the web builder takes a
      // different parameter type.
      CodeCompleteMellumWebTaskCallDataBuilder(CloudCompletionMellumParamsForJSOnlyAndOnlyWhileWeDoNotUpdateLibrariesNetworkImpl.of(params)).build()
    }
    else {
      CodeCompleteMellumTaskCallDataBuilder(params).build()
    }
  }

  private fun shouldBeCalledMellumWeb(params: CodeCompleteMellumTaskParams): Boolean {
    // Takes the text after the last dot: "src/app.tsx" gives "tsx" and "a.tar.gz" gives "gz". A
    // path with no dot, such as "Makefile", is returned whole and checked as if it were the
    // extension.
    val extension = params.filepath.substringAfterLast(".")
    // The MellumRouting service is looked up on every call instead of being stored.
    return service<MellumRouting>().isLanguageSupportedByMellumWeb(extension)
  }
}
