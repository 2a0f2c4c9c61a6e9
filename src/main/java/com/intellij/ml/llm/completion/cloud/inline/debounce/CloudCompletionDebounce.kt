package com.intellij.ml.llm.completion.cloud.inline.debounce

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.util.registry.Registry
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** The pause before a cloud request, during which the request may be typed over. */
object CloudCompletionDebounce {
  private val TYPING_DEBOUNCE = 100.milliseconds

  val adaptiveDebounceIsActive: Boolean get() = Registry.`is`("completion.cloud.adaptive.debounce.is.active", false)

  /** No pause when the user asked for a completion; a short one while they type. */
  fun contextCollectionDebounce(request: InlineCompletionRequest): Duration =
    if (request.event is InlineCompletionEvent.DirectCall) Duration.ZERO else TYPING_DEBOUNCE
}
