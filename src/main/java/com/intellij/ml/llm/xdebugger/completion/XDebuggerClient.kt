/*
 * Asks a language model to suggest one expression for the debugger's Evaluate Expression field and
 * returns it as a cloud completion proposal. `composeContext` builds the context from the request.
 * `getVariants` then builds a privacy-safe chat prompt from the typed prefix, the visible
 * variables and the file split at the suspension point. It sends the prompt through `send`, joins
 * the streamed text chunks into one answer and returns at most one proposal. When the user has
 * typed a prefix, the answer must start with it, and only the remaining text is offered.
 */
package com.intellij.ml.llm.xdebugger.completion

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
import com.intellij.ml.llm.privacy.trustedStringBuilders.EMPTY
import com.intellij.ml.llm.privacy.trustedStringBuilders.getPrivacyConst
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList

object XDebuggerClient : CloudCompletionClient<XDebuggerCloudCompletionContext> {
  override val name: String = "XDebuggerClient"

  override suspend fun composeContext(request: CloudCompletionRequest): XDebuggerCloudCompletionContext {
    return XDebuggerCloudCompletionContext.composeFrom(request)
  }

  override suspend fun getVariants(context: XDebuggerCloudCompletionContext): List<StreamingProposal> {
    // Suggestions are only produced when nothing but whitespace follows the caret in the
    // expression; otherwise the model is not called at all.
    if (context.expressionSuffix.string.isNotBlank()) return emptyList()

    val project = context.requestSnapshot.project
    // The chunks are joined with no separator because they are consecutive pieces of a single
    // answer; an empty stream gives an empty string, which is still proposed when no prefix was
    // typed.
    val suggestion = composeMessage(context).let { message ->
      send(project, message).joinToString("")
    }
    // The check is case-sensitive. For example, with prefix "user.na", the answer "user.name"
    // yields the proposal "me", while "order.id" yields no variants.
    if (context.expressionPrefix.string.isNotBlank()) {
      if (!suggestion.startsWith(context.expressionPrefix.string)) {
        return emptyList()
      }
      else {
        return listOf(StreamingProposal(flowOf(StreamingProposal.Data(suggestion.removePrefix(context.expressionPrefix.string)))))
      }
    }
    return listOf(StreamingProposal(flowOf(StreamingProposal.Data(suggestion))))
  }

  /**
   * The actual contract with LLM is in this method.
   * */
  private fun composeMessage(context: XDebuggerCloudCompletionContext): LLMChatPrivacySafe {
    val preamble = getPrivacyConst("")
    // This text fills the first %s slot of the template, just before rule 1, so it reads as an
    // extra rule 0.
    val providedPrefix = if (context.expressionPrefix.string.isNotBlank()) {
      getPrivacyConst(
        """
          0. User already started typing the expression.
          Your goal is to suggest the full expression that starts with the text provided by the user
          User already started typing: `${context.expressionPrefix.string}`
          """.trimIndent())

    }
    else EMPTY

    // When `visibleVariables` is null, or `format` gives null, the second %s slot is left blank.
    val variablesPrompt = context.visibleVariables?.let { variables ->
      getPrivacyConst("\nCurrently visible variables:\n%s\n").format(variables) ?: EMPTY
    } ?: EMPTY

    // trimIndent is applied to the whole text, including the file content
    val questionTemplate = getPrivacyConst(
      """
          You are being used within IntelliJ's debugger "Evaluate Expression" feature.
          A breakpoint was set, the code was launched in debug mode, and execution is now suspended at the marked line.
          Suggest a single expression that would be most useful to evaluate at this point. Follow these rules:
          %s
          1. Only output the expression itself, nothing else - no explanations or alternatives
          2. Expression should be valid in the current debugging context
          3. Don't include print/log statements or calls converting expression to a string - just the expression to evaluate
          4. Expression should be what a developer would most likely want to inspect at this point
          5. Use the syntax specific to the programming language being debugged
          6. Output the raw expression only - no quotes, backticks, semicolons, or any other formatting
          %s
          Here's the code, with '→' marking where execution is currently suspended:
          ```
          ${context.filePrefix.string.replace("%", "%%")}→${context.fileSuffix.string.replace("%", "%%")}
          ```
          """.trimIndent()
    )

    // The slots are filled in order: the prefix instruction first, then the variables. Every % in
    // the file text was doubled above, so `format` outputs it literally and only these two slots
    // are substituted.
    val question = questionTemplate.format(providedPrefix, variablesPrompt)

    return LLMChat.buildPrivacySafe {
      system(preamble)
      user(question)
    }
  }

  /**
   * Returns an empty list when the client gives no flow. Only text events are kept, and other
   * stream events are dropped. Temperature 0.0 asks the model for its least random answer.
   */
  suspend fun send(project: Project, message: LLMChatPrivacySafe): List<String> {
    val flow = AiaLlmProviderClient.client.sendChatRequest(project, COMPLETION_INLINE_PROMPT_ID, message,
                                                           attributes = Attributes().put(LLMParameters.temperature, Attributes.Value.Double(0.0))) ?: return emptyList()
    return flow.filterIsInstance<AiaLlmStreamText>()
      .map { it.content }
      .toList()
  }
}
