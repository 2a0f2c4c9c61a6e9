package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext

/** Each context item as a file path and its content in a code block. */
internal fun format(context: CloudCompletionContext): Sequence<String> =
  context.items.asSequence().map { "Path: ${it.filepath}\n```\n${it.content}\n```" }

/**
 * The prefix and suffix cut to [charBudget] characters, three quarters for the prefix, each cut
 * marked with [OpenAICompletionTemplate.TRIM_GUARD]; and the characters left of [charBudget].
 * [budget] is the whole budget of the prompt, of which [charBudget] is left.
 */
internal fun trimFim(budget: Int, charBudget: Int, context: CloudCompletionContext): Triple<String, String, Int> {
  // Clamps to whichever budget is smaller, and never below zero, so a negative budget yields two
  // empty strings.
  val available = minOf(budget, charBudget).coerceAtLeast(0)
  val prefix = context.prefix.string
  val suffix = context.suffix.string
  // The prefix gets three quarters, or more when the suffix is short. With 1000 characters, a
  // 100-character suffix gives the prefix 900, and a 600-character suffix gives it 750.
  val prefixBudget = maxOf(available * 3 / 4, available - suffix.length)
  // A cut prefix keeps its end, next to the caret. The guard counts toward the prefix budget.
  val trimmedPrefix = if (prefix.length <= prefixBudget) prefix
                      else OpenAICompletionTemplate.TRIM_GUARD + prefix.takeLast((prefixBudget - OpenAICompletionTemplate.TRIM_GUARD.length).coerceAtLeast(0))
  // The suffix gets whatever the prefix did not use, so a short prefix leaves the suffix more
  // room.
  val suffixBudget = available - trimmedPrefix.length
  val trimmedSuffix = if (suffix.length <= suffixBudget) suffix
                      else suffix.take((suffixBudget - OpenAICompletionTemplate.TRIM_GUARD.length).coerceAtLeast(0)) + OpenAICompletionTemplate.TRIM_GUARD
  // The remainder is taken from charBudget, not from the smaller clamped budget.
  return Triple(trimmedPrefix, trimmedSuffix, charBudget - trimmedPrefix.length - trimmedSuffix.length)
}

/** Appends the lines of [content] between the tags <[tag]> and </[tag]>. */
internal fun StringBuilder.wrapWith(tag: String, content: StringBuilder.() -> Unit) {
  appendLine("<$tag>")
  content()
  // Ends unterminated content with a newline, so the closing tag always stands on its own line.
  if (isNotEmpty() && last() != '\n') appendLine()
  appendLine("</$tag>")
}

/** [content] without any of [tokens]. */
internal fun removeExtraTokens(content: String, tokens: List<String>): String = tokens.fold(content) { text, token -> text.replace(token, "") }
