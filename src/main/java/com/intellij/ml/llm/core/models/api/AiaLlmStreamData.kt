package com.intellij.ml.llm.core.models.api

/** A piece of a streamed answer of the AI service. */
sealed class AiaLlmStreamData

/**
 * The only subclass, so a when over AiaLlmStreamData needs only this branch.
 */
class AiaLlmStreamText(val content: String) : AiaLlmStreamData()
