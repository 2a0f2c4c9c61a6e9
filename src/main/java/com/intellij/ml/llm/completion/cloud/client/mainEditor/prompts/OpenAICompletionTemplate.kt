/*
 * Builds a fill-in-the-middle chat prompt for completing code at the caret and cleans the model's
 * streamed reply. compose spends a character budget on the system instructions first, then hands
 * the full and remaining budget to trimFim, whose returned count is what context items may use.
 * The user message puts the caret marker between the trimmed prefix and suffix and ends with the
 * last prefix line. Prompt keeps that line so postProcess can strip it from the first streamed
 * part and remove leftover markers from every part.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.inline.completion.utils.StreamingParts
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.completion.cloud.privacy.PString
import com.intellij.ml.llm.completion.impl.CloudCompletionViaChatNetworkImpl
import com.intellij.ml.llm.grazie.adapters.LLMChatPrivacySafe
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.withIndex

@Suppress("LanguageMismatch")
class OpenAICompletionTemplate(
  val budget: Int,
) : CompletionChatTemplate {
  private fun instructionsFor(kit: CloudCompletionLanguageKit): List<PStringEx> =
    listOf(
      "You are a rock-star ${kit.languageSettings.language.displayName} developer.",
      "You must continue the line of code with existing (if any) symbols without any changes to them " +
        "and preserve indentation where appropriate.",
      "Don't generate any other text or explanation.",
    ).map(::PString)

  companion object {
    const val CARET_MARKER: String = "<INSERT_CODE_HERE>"
    const val TRIM_GUARD: String = "...\n"

    const val CODE_BLOCK: String = "code"

    // Keeps the text after the last newline, or the whole string if it has none; for "a\n  foo("
    // this gives "  foo(".
    private fun getLastLine(lastLine: String): String =
      lastLine.takeLastWhile { it != '\n' }
  }

  override fun compose(
    kit: CloudCompletionLanguageKit,
    context: CloudCompletionContext,
  ): Prompt {
    var charBudget: Int = budget

    // * System

    val system: String = instructionsFor(kit).joinToString(separator = "\n", transform = PStringEx::string)

    // Instructions count against the budget by character length.
    charBudget -= system.length

    // * Context

    val contextItemsFormatted: Sequence<String> = format(context)

    val (trimmedPrefix: String, trimmedSuffix: String, tokensLeft: Int) =
      trimFim(budget, charBudget, context)

    charBudget = tokensLeft

    // * User

    val lastPrefixLine: String = getLastLine(trimmedPrefix)
    // takeWhile stops at the first item that would push the budget below zero, so later items are
    // dropped even if they are small. With 100 left and items of 60, 50 and 10 characters, only
    // the first is kept.
    val attachments: List<String> = contextItemsFormatted
      .takeWhile {
        charBudget -= it.length
        charBudget >= 0
      }
      .toList()

    val user: String = buildString {
      if (attachments.isNotEmpty()) {
        // * Attachments
        appendLine("Consider the following attachments:")
      }
      for (attachment: String in attachments) {
        wrapWith("attachment") {
          appendLine(attachment)
        }
      }

      appendLine("Currently opened file:")
      appendLine("Path: ${context.filepath.string}")
      wrapWith(CODE_BLOCK) {
        append(trimmedPrefix)
        append(CARET_MARKER)
        append(trimmedSuffix)
      }
      appendLine("Fill in the blank to complete the code block.") // <INSERT_CODE_HERE> text should be substituted instead of "the blank"
      appendLine("Your response should include only the code to replace $CARET_MARKER, " +
                   "without surrounding backticks.")
      // The message ends with an opened completion tag followed by the current line's prefix,
      // which invites the model to repeat that text.
      appendLine("<completion>")
      append(lastPrefixLine)
    }

    return Prompt(
      system = PString(system),
      user = PString(user),
      lastLine = lastPrefixLine,
    )
  }

  class Prompt(
    val system: PStringEx,
    val user: PStringEx,
    val lastLine: String,
  ) : CompletionChatTemplate.Prompt {
    override fun toChatMessage(): LLMChatPrivacySafe =
      CloudCompletionViaChatNetworkImpl.toCompletionChat(system, user)

    override suspend fun postProcess(kit: CloudCompletionLanguageKit, response: Flow<StreamingParts>): Flow<StreamingParts> {
      // Only the first part (index 0) has the echoed last line removed, and it is rebuilt as a
      // Line whatever its original type was.
      val beforeProcess: Flow<StreamingParts> = response
        .withIndex()
        .map { (index, part) ->
          if (index != 0) part
          else StreamingParts.Line(part.content.removePrefix(lastLine))
        }

      return beforeProcess
        .map { part ->
          val newContent: String = part.content
            .replace("<SKIP>", "")
            .replace(CARET_MARKER, "")
            .replace("INSERT_CODE_HERE", "")
            .replace("</completion>", "")
            .replace("</code>", "")
          // An unchanged part is passed through as it is, so its type is kept.
          if (newContent == part.content) part else StreamingParts.Line(newContent)
        }
    }
  }
}
