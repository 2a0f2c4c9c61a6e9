/*
 * Adapts a cloud completion client to the generic request executor. It supplies execution tasks, a
 * per-project cache and a pipeline provider, and it hands context composition to the debounced
 * assembler.
 */
package com.intellij.ml.llm.completion.cloud.execution

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.execution.MLCompletionRequestExecutor
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient

class CloudCompletionRequestExecutor<Context : MLCompletionContext, Client : CloudCompletionClient<Context>>(
  private val client: Client
) : MLCompletionRequestExecutor<Context, CloudCompletionRequest>() {
  override suspend fun createExecutionTask(
    request: CloudCompletionRequest,
    context: Context,
    cacheKey: LightweightCacheKey
  ): CloudCompletionTask<Context> {
    // A streaming policy from the client takes precedence, and the language settings are used only
    // when the client gives null.
    val streamingPolicy = client.streamingPolicy
                          ?: request.languageKit.languageSettings.streamingPolicy
    return CloudCompletionTask(client, context, cacheKey, streamingPolicy)
  }

  /**
   * The cache is looked up by project, so requests in the same project share it.
   */
  override suspend fun getCaches(request: CloudCompletionRequest): MLInlineCompletionCache {
    return CloudCompletionCache.getInstance(request.project)
  }

  override suspend fun getPipelineProvider(request: CloudCompletionRequest): CloudCompletionPipelineProvider {
    return CloudCompletionPipelineProvider(request)
  }

  override suspend fun composeContext(request: CloudCompletionRequest): Context? {
    // Null means either the trigger model declined or the client produced no context.
    return CloudCompletionContextAssembler.assembleContextWithDelayOrNull(request, client)
  }
}
