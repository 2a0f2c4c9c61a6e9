package com.intellij.ml.inline.completion.api

import com.intellij.ml.llm.privacy.PSString
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

/** A text for a prompt, with its privacy-checked form. */
interface PStringEx {
  /**
   * The plain text. to() gives the form that may be sent.
   */
  val string: String

  /** The text as it may be sent. */
  fun to(): PSString
}

/** The id of a prompt kind, as the AI service counts requests. */
data class LlmPromptIdEx(val id: String)

/** A prompt that becomes a chat message of type [M]. */
interface CloudPrompt<M> {
  fun toChatMessage(): M
}

/** Sends completion prompts to the AI service as chats. */
interface CloudCompletionViaChatNetworkAPI<M, P : CloudPrompt<M>> {
  /**
   * Either part may be null, and the result is a single chat message of type M.
   */
  fun toCompletionChat(system: PStringEx?, user: PStringEx?): M

  /** The answer's text as it streams in; empty when the service gives none. */
  suspend fun sendChat(project: Project, promptId: LlmPromptIdEx, message: P): Flow<String>

  /**
   * The completion text streams in for the given prefix and suffix.
   */
  suspend fun sendCompletion(project: Project, promptId: LlmPromptIdEx, prefix: PStringEx, suffix: PStringEx): Flow<String>
}

/** Sends code completion tasks of the code completion model to the AI service. */
interface CloudCompletionMellumNetworkAPI<P, R> {
  suspend fun sendMellumCompletionTask(project: Project, params: P): Flow<R>
}

/** Sends fast code completion tasks to the AI service; [tag] picks the task's variant. */
interface CloudCompletionFastNetworkAPI<P, R> {
  suspend fun sendFastCompletionTask(project: Project, tag: String?, data: P): Flow<R>
}
