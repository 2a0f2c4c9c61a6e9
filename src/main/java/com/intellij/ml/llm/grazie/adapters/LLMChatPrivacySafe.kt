/*
 * Builds an LLM chat out of PSString texts only: the builder adds system and user messages in the
 * order they are called, and buildPrivacySafe runs the caller's block on a new builder and wraps
 * the result.
 */
package com.intellij.ml.llm.grazie.adapters

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import com.intellij.ml.llm.privacy.PSString

/** A chat made only of texts that may be sent. */
class LLMChatPrivacySafe(val chat: LLMChat)

class LLMChatPrivacySafeBuilder {
  private val messages = mutableListOf<LLMChatMessage>()

  fun system(text: PSString) {
    messages.add(LLMChatMessage.System(text.text))
  }

  fun user(text: PSString) {
    messages.add(LLMChatMessage.User(text.text))
  }

  /**
   * toList copies the messages, so the chat keeps the list as it was when it was built.
   */
  internal fun build() = LLMChatPrivacySafe(LLMChat(messages.toList()))
}

fun LLMChat.Companion.buildPrivacySafe(init: LLMChatPrivacySafeBuilder.() -> Unit): LLMChatPrivacySafe = LLMChatPrivacySafeBuilder().apply(init).build()
