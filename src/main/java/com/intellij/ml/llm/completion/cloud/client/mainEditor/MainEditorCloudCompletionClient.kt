/*
 * Defines the completion clients of the code editor, which send the text before and after the
 * caret. GrazieProCompletionClient builds its context from the request. It sends the prefix and
 * suffix with a fixed text completion prompt id through the chat network, and turns the streamed
 * answer into a single proposal.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.model.llm.prompt.LLMPromptID
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.utils.CompletionStreamingUtils
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.inline.completion.api.LlmPromptIdEx
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.impl.CloudCompletionViaChatNetworkImpl

/** A client of the code editor: it completes the text between the caret's prefix and suffix. */
interface MainEditorCloudCompletionClient : CloudCompletionClient<CloudCompletionContext>

/** Completes prose: the service fills the text between the prefix and the suffix. */
object GrazieProCompletionClient : MainEditorCloudCompletionClient {
  private val promptId = LLMPromptID("ide-completion-text")

  override val name: String get() = "GraziePro"

  override suspend fun composeContext(request: CloudCompletionRequest): CloudCompletionContext = CloudCompletionContext.composeFrom(request)

  override suspend fun getVariants(context: CloudCompletionContext): List<StreamingProposal> {
    val text = CloudCompletionViaChatNetworkImpl.sendCompletion(context.requestSnapshot.project, LlmPromptIdEx(promptId.id), context.prefix,
                                                                 context.suffix)
    // The proposal's text is first the first complete line, then the whole answer with trailing
    // white space removed, since fixIndentation is true.
    return listOf(StreamingProposal(CompletionStreamingUtils.chunkToFirstAndRest(CompletionStreamingUtils.chunkByParts(text), true)))
  }
}
