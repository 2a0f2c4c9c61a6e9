/*
 * Turns a completion context into a chat prompt and trims the streamed model response. compose
 * builds a Prompt from the language kit and context. The Prompt supplies the chat message, an
 * optional FIM pair, stop tokens and a stopping criterion. postProcess feeds each streamed part
 * after the first into that criterion and passes parts through until it says stop. By default, the
 * criterion tracks brace nesting.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.inline.completion.api.CloudPrompt
import com.intellij.ml.inline.completion.utils.StreamingParts
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.grazie.adapters.LLMChatPrivacySafe
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.withIndex

interface CompletionChatTemplate {
  fun compose(kit: CloudCompletionLanguageKit, context: CloudCompletionContext): Prompt

  interface Prompt : CloudPrompt<LLMChatPrivacySafe> {
    override fun toChatMessage(): LLMChatPrivacySafe

    /**
     * A null default means the prompt offers no FIM form.
     */
    fun toFim(): Pair<String, String>? = null

    val stopTokens: List<String>
      get() = listOf("\n\n")

    fun stoppingCriterion(kit: CloudCompletionLanguageKit): Stopping =
      Stopping.DEFAULT

    suspend fun postProcess(
      kit: CloudCompletionLanguageKit,
      response: Flow<StreamingParts>
    ): Flow<StreamingParts> {
      // A fresh criterion is made on each call because NestedCriterion keeps its nesting count
      // across parts.
      val criterion = stoppingCriterion(kit).getCriterion()
      val builder = StringBuilder()
      return response
        .withIndex()
        .takeWhile { (i, part) ->
          // The first part always passes and is not fed to the criterion
          if (i == 0) return@takeWhile true
          builder.append(part.content)
          // takeWhile drops the part that triggers stopping, so that part never reaches the
          // caller.
          !criterion.shouldStop(builder, part.content)
        }
        .map { it.value }
    }
  }

  interface Stopping {
    fun getCriterion(): Criterion

    interface Criterion {
      fun shouldStop(stream: StringBuilder, token: String): Boolean
    }

    companion object {
      class NestedCriterion : Criterion {
        private var nestingLevel = 0
        override fun shouldStop(stream: StringBuilder, token: String): Boolean {
          // Each brace kind shifts the level by at most one per token, whatever its count. For
          // example, "}}" lowers the level by one, and "} else {" leaves it unchanged.
          if ('}' in token) nestingLevel--
          if ('{' in token) nestingLevel++
          if (nestingLevel < 0) return true
          if (nestingLevel > 4) return true
          return false
        }
      }

      val DEFAULT: Stopping = object : Stopping {
        override fun getCriterion(): Criterion {
          return NestedCriterion()
        }
      }
    }
  }
}
