// Stand-in for the host platform's helpers that run code on the Swing thread.
package com.intellij.openapi.application

import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Runs [runnable] now when on the Swing thread, or else later on it. */
fun runInEdt(modalityState: ModalityState? = null, runnable: () -> Unit) {
  // modalityState is ignored here, unlike the host's runInEdt.
  if (SwingUtilities.isEventDispatchThread()) runnable() else ApplicationManager.getApplication().invokeLater(runnable)
}

fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
