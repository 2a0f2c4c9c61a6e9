package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.impl.MLCompletionRequest

/** What a model of another provider is asked with: a whole prompt, and the text after the caret when it fills in the middle. */
class ThirdPartyPromptContext(
  override val requestSnapshot: MLCompletionRequest.Snapshot,
  val prompt: String,
  val suffix: String?,
  val stopTokens: List<String>,
) : MLCompletionContext
