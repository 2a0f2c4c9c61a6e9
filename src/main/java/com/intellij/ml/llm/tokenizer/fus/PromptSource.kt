package com.intellij.ml.llm.tokenizer.fus

/** The feature a prompt is made for, as the usage statistics of trimming count it. */
enum class PromptSource { COMMIT_MESSAGE_COMPLETION }
