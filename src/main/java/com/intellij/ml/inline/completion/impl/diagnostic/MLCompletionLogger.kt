package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CancellationException
import org.jetbrains.annotations.ApiStatus

/** A logger that also sends its messages to the diagnostics window as text events. */
@ApiStatus.Internal
class MLCompletionLogger(private val logger: Logger, private val featureType: FeatureType) {
  enum class FeatureType { Completion, NextEdit }

  /**
   * Logs [e] as an error unless it is a cancellation or another control-flow exception; gives true
   * when it was logged as an error.
   */
  fun errorIfNotMessage(e: Throwable): Boolean {
    // Cancellations and control-flow exceptions are normal flow, not failures, so they are neither
    // logged nor sent.
    if (e is CancellationException || e is ControlFlowException) return false
    // An exception without a message is logged under its class name.
    error(e.message ?: e.javaClass.name, e)
    return true
  }

  fun error(message: String, t: Throwable? = null) {
    logger.error(message, t)
    send("Error: $message")
  }

  fun info(message: String) {
    logger.info(message)
    send(message)
  }

  fun debug(message: String) {
    // The diagnostics window gets the text even when the logger's debug level is off.
    logger.debug(message)
    send(message)
  }

  private fun send(text: String) {
    // Text events are built only when a run-time listener exists. Extension listeners never
    // receive them.
    if (dispatcher.hasListeners()) dispatcher.multicaster.onEvent(TextMessage(text, System.currentTimeMillis(), featureType))
  }
}
