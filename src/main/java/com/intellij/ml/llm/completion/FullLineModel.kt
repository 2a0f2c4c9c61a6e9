package com.intellij.ml.llm.completion

import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId

/** The local full-line completion model, when picked as the editor model. */
val fullLineCodeCompletionModelId: ThirdPartyLLMProfileId = ThirdPartyLLMProfileId("full-line-code-completion")
