package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.CloudRequestSnapshot
import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId
import com.intellij.openapi.application.readAction

/** What a model of another provider is asked with: a whole prompt, and the text after the caret when it fills in the middle. */
class ThirdPartyPromptContext(
  override val requestSnapshot: CloudRequestSnapshot,
  val prompt: String,
  val suffix: String?,
  val stopTokens: List<String>,
) : MLCompletionContext()

/** Makes the context of a request for one kind of model. */
fun interface ThirdPartyPromptFactory {
  /**
   * Suspends, because the file text is read under a read action.
   */
  suspend fun create(request: CloudCompletionRequest): ThirdPartyPromptContext
}

/** Models of other providers fill in the middle: the prefix is the prompt and the suffix follows it. */
fun ThirdPartyLLMProfileId.selectFactoryFor(): ThirdPartyPromptFactory = ThirdPartyPromptFactory { request ->
  val (prefix, suffix) = readAction { request.languageKit.fileCollector.collect(request) }
  // The prefix alone becomes the whole prompt. Generation stops at the first blank line.
  ThirdPartyPromptContext(request.snapshot(), prefix, suffix, listOf("\n\n"))
}
