/*
 * Gets a terminal command completion from the cloud model. composeContext builds the context from
 * the request. getVariants puts the shown prompt and the typed prefix into a chat message and
 * sends it at temperature 0. It then joins the streamed text and strips the typed prefix, giving
 * at most one proposal.
 */
package com.intellij.ml.llm.terminal.completion

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.utils.attributes.Attributes
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.core.COMPLETION_INLINE_PROMPT_ID
import com.intellij.ml.llm.core.clients.AiaLlmProviderClient
import com.intellij.ml.llm.core.models.api.AiaLlmStreamText
import com.intellij.ml.llm.grazie.adapters.LLMChatPrivacySafe
import com.intellij.ml.llm.grazie.adapters.buildPrivacySafe
import com.intellij.ml.llm.privacy.trustedStringBuilders.privacyConst
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList

internal object TerminalCompletionClient : CloudCompletionClient<TerminalCloudCompletionContext> {
    override val name: String get() = "TerminalCompletionClient"

    override suspend fun composeContext(request: CloudCompletionRequest): TerminalCloudCompletionContext? {
        return TerminalCloudCompletionContext.composeFrom(request)
    }

    override suspend fun getVariants(context: TerminalCloudCompletionContext): List<StreamingProposal> {
        val project = context.requestSnapshot.project
        val message = composeMessage(context)
        // The chunks are joined with no separator, so the whole answer is collected before any
        // proposal is made.
        val result = send(project, message).joinToString("")
            .let { result ->
                // The model repeats the typed text; only the rest of the command is proposed
                if (context.commandPrefix.string.isBlank()) result
                else {
                    // Example: with the prefix "git ch", the answer "git checkout main" yields
                    // "eckout main". An answer that does not start with the prefix yields no
                    // proposal.
                    if (result.startsWith(context.commandPrefix.string)) {
                        result.removePrefix(context.commandPrefix.string)
                    } else {
                        return emptyList()
                    }
                }
            }
        // The whole suggestion goes out as one chunk in a one-item flow. A result that is empty
        // after stripping still yields one proposal.
        return listOf(StreamingProposal(flowOf(StreamingProposal.Data(result))))
    }

    private fun composeMessage(context: TerminalCloudCompletionContext): LLMChatPrivacySafe {
        val systemPrompt = "".privacyConst

        // The two %s slots are filled in order: first the prompt text, then the typed command.
        val prompt = "You provide completions for commands written in the IntelliJ terminal.\n" +
            "You are to suggest the full command, starting with the text typed by the user.\n" +
            "\n" +
            "The prompt shows: \n" +
            "%s\n" +
            "The user started typing: \n" +
            "%s\n" +
            "\n" +
            "1. Only output the command itself, nothing else - no explanations or alternatives\n" +
            "2. Output the raw command only - no quotes, backticks, semicolons, or any other formatting"
        // Each inserted value is wrapped with privacyConst before format, so every piece of the
        // message goes through privacyConst.
        val userPrompt = prompt
            .privacyConst
            .format(
                context.prompt.string.privacyConst,
                context.commandPrefix.string.privacyConst
            )

        val message = LLMChat.buildPrivacySafe {
            system(systemPrompt)
            user(userPrompt)
        }
        return message
    }

    /**
     * Collects the whole stream before returning, and returns an empty list when the client gives
     * no flow.
     */
    suspend fun send(project: Project, message: LLMChatPrivacySafe): List<String> {
        // Temperature 0.0 asks for the least random sampling, so the same input tends to get the
        // same answer.
        val flow = AiaLlmProviderClient.client.sendChatRequest(
            project,
            COMPLETION_INLINE_PROMPT_ID,
            message,
            attributes = Attributes().put(LLMParameters.temperature, Attributes.Value.Double(0.0)),
        ) ?: return emptyList()
        // Only text chunks are kept, and any other stream items are dropped.
        return flow.filterIsInstance<AiaLlmStreamText>().map { it.content }.toList()
    }
}
