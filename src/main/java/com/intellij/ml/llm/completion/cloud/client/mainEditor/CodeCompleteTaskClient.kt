/*
 * Base for cloud completion clients that send a composed context as a task and stream text back.
 * composeContext trims the request to a token budget. getVariants turns the returned string stream
 * into a single streaming proposal. Subclasses supply sendCompletionTask. The companion builds
 * fast-client instances.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.model.task.id.TaskTag

import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.utils.CompletionStreamingUtils
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.context.mainEditor.SimpleCloudCompletionTokenizer
import com.intellij.ml.llm.completion.cloud.context.mainEditor.TokenizerAwareContextComposer
import com.intellij.ml.llm.completion.cloud.context.mainEditor.toCloudContext

import kotlinx.coroutines.flow.Flow

abstract class CodeCompleteTaskClient : MainEditorCloudCompletionClient {
  open val taskTag: TaskTag? = null

  protected abstract suspend fun sendCompletionTask(context: CloudCompletionContext): Flow<String>

  override suspend fun composeContext(request: CloudCompletionRequest): CloudCompletionContext? {
    // at most 6000 tokens, up to 5 trimming attempts
    val composer = TokenizerAwareContextComposer(SimpleCloudCompletionTokenizer(), 6_000, 5)
    // The snapshot taken while composing is carried into the cloud context together with the
    // composed data.
    val (data, snapshot) = composer.compose(request)
    return data.toCloudContext(snapshot)
  }

  override suspend fun getVariants(context: CloudCompletionContext): List<StreamingProposal>? {
    val stream = sendCompletionTask(context)
    // The raw stream is split into parts and then into a first part and the rest. The result is
    // wrapped as the only proposal in a one-element list.
    val parts = CompletionStreamingUtils.chunkByParts(stream)
    val streamingParts = CompletionStreamingUtils.chunkToFirstAndRest(parts, true)
    return streamingParts.let(::StreamingProposal).let(::listOf)
  }

  companion object {
    /**
     * These are getters, not stored values, so each access creates a new client instance.
     */
    val fast: CodeCompleteTaskClient
      get() = CodeCompleteFastTaskClient()

    val alibaba: CodeCompleteTaskClient
      get() = CodeCompleteFastTaskClient(TaskTag("alibaba-code-completion"))
  }
}
