/*
 * Provides inline completion from the user's selected third-party model. composeContext builds a
 * prompt context with the factory chosen for that model. getVariants sends the prompt, suffix and
 * stop tokens through the provider client and passes the streamed reply to
 * ThirdPartyResponseParser. Nothing is cached: the model and the client are read again on each
 * access.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.kit.StreamingPolicy
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.LocalModelUtils
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.ThirdPartyPromptContext
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.selectFactoryFor
import com.intellij.ml.llm.core.COMPLETION_INLINE_PROMPT_ID
import com.intellij.ml.llm.core.providers.AiaThirdPartyLlmProviderClient
import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId

object ThirdPartyClient :
  CloudCompletionClient<ThirdPartyPromptContext> {
  override val name: String
    get() = "Third Party ${selectedModel.id}"

  /**
   * Read on every access; with no model selected, checkNotNull throws IllegalStateException, so
   * name and composeContext fail the same way.
   */
  val selectedModel: ThirdPartyLLMProfileId
    get() = checkNotNull(LocalModelUtils.getSelectedLocalModel()) { "No model selected" }

  /**
   * A new client is constructed on each access, so every getVariants call uses its own instance.
   */
  val client: AiaThirdPartyLlmProviderClient
    get() = AiaThirdPartyLlmProviderClient()

  override val streamingPolicy: StreamingPolicy
    get() = StreamingPolicy.FIRST_LINE_THEN_REST

  override suspend fun composeContext(
    request: CloudCompletionRequest,
  ): ThirdPartyPromptContext = selectedModel.selectFactoryFor().create(request)

  // Single-line requests also stop at the first line break
  private fun ThirdPartyPromptContext.stopTokens() : List<String> =
    if (requestSnapshot.multiLine.isApplicable) {
      stopTokens
    } else {
      // The added tokens follow the context's own list and also end output at a closing bracket or
      // comma before a line break.
      stopTokens + listOf("\n", ")\n", "]\n", "}\n", ",\n")
    }

  override suspend fun getVariants(context: ThirdPartyPromptContext): List<StreamingProposal> {
    val project = context.requestSnapshot.project
    // A null reply from the provider gives no proposals rather than an error.
    val streamResponse = client
      .sendCompleteRequest(project,
                           COMPLETION_INLINE_PROMPT_ID,
                           prefix = context.prompt,
                           postfix = context.suffix,
                           stopTokens = context.stopTokens())
      ?: return emptyList()
    return ThirdPartyResponseParser.parse(streamResponse)
  }
}
