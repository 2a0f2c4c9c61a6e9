package com.intellij.ml.llm.core

import ai.grazie.model.llm.prompt.LLMPromptID

/** The prompt kind of inline completion requests. */
val COMPLETION_INLINE_PROMPT_ID: LLMPromptID = LLMPromptID("ide-completion-inline")
