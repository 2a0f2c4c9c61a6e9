// Stand-in for the host platform's logging of errors that are not cancellations.
package org.jetbrains.concurrency

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException

/** Logs [e] as an error unless it is a cancellation or another control-flow exception; true when logged. */
fun Logger.errorIfNotMessage(e: Throwable): Boolean {
  if (e is CancellationException || e is ControlFlowException) return false
  error(e.message, e)
  return true
}
