/*
 * Completes code in the main editor by sending a chat prompt to a cloud model and streaming the
 * reply back as a proposal. Implementers supply the template and prompt ID. getVariants composes
 * the prompt, sends it through send, chunks the streamed text, has the prompt post-process it, and
 * then splits it into a first part and the rest.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.model.llm.prompt.LLMPromptID
import com.intellij.ml.inline.completion.api.LlmPromptIdEx
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.utils.CompletionStreamingUtils
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.CompletionChatTemplate
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.impl.CloudCompletionViaChatNetworkImpl
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

interface ChatCompletionClient : MainEditorCloudCompletionClient {
    val promptTemplate: CompletionChatTemplate
    val promptId: LLMPromptID

    override suspend fun composeContext(request: CloudCompletionRequest): CloudCompletionContext {
        return CloudCompletionContext.composeFrom(request)
    }

    /**
     * Always returns a one-element list, so callers get a single streaming proposal per request.
     */
    override suspend fun getVariants(context: CloudCompletionContext): List<StreamingProposal> {
        val languageKit = context.requestSnapshot.languageKit
        val prompt = promptTemplate.compose(languageKit, context)

        val sequence = CompletionStreamingUtils.chunkByParts(
            send(context.requestSnapshot.project, prompt)
        )

        // Post-processing is done by the same prompt object that was sent, so it is tied to that
        // template's output.
        val chain = prompt.postProcess(languageKit, sequence)
        val completion = CompletionStreamingUtils.chunkToFirstAndRest(chain, true)

        return listOf(StreamingProposal(completion))
    }

    suspend fun send(
        project: Project,
        message: CompletionChatTemplate.Prompt,
    ): Flow<String> {
        // Only the id of promptId is passed on, wrapped in LlmPromptIdEx.
        return CloudCompletionViaChatNetworkImpl.sendChat(project, LlmPromptIdEx(id = promptId.id), message)
    }
}
