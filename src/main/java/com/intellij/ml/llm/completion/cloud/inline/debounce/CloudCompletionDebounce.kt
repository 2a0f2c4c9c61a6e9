package com.intellij.ml.llm.completion.cloud.inline.debounce

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.ml.inline.completion.impl.inline.MLCompletionDebounce
import com.intellij.openapi.util.registry.Registry
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** The pause before a cloud request, during which the request may be typed over. */
object CloudCompletionDebounce : MLCompletionDebounce {
  /**
   * Applies only to automatic requests; a direct call waits for nothing.
   */
  private val TYPING_DEBOUNCE = 100.milliseconds

  /**
   * Read on every access. Off unless the registry key is set.
   */
  val adaptiveDebounceIsActive: Boolean get() = Registry.`is`("completion.cloud.adaptive.debounce.is.active", false)

  /** The provider does not wait: the pause is taken while the context is collected. */
  override fun getDebounce(request: InlineCompletionRequest): Duration = Duration.ZERO

  /** No pause when the user asked for a completion; a short one while they type. */
  fun contextCollectionDebounce(request: InlineCompletionRequest): Duration =
    if (request.event is InlineCompletionEvent.DirectCall) Duration.ZERO else TYPING_DEBOUNCE
}

/** The pause before the progress indicator shows, from the pauses between the user's recent requests. */
@com.intellij.openapi.components.Service(com.intellij.openapi.components.Service.Level.PROJECT)
class CloudCompletionAdaptiveDebounceCalculator {
  /** [base] until the pauses between requests are measured, which this host does not do. */
  fun expectedDebounce(base: Duration): Duration = base

  companion object {
    /**
     * The non-null assertion throws when the service is not registered for the project.
     */
    fun getInstance(project: com.intellij.openapi.project.Project): CloudCompletionAdaptiveDebounceCalculator =
      project.getService(CloudCompletionAdaptiveDebounceCalculator::class.java)!!
  }
}
