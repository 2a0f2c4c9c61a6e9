// Stand-in for the host platform's coroutine helpers: EDT dispatcher, read and write actions, invokeLater.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing

/**
 * Runs at once as a plain read action, while the host's version suspends and restarts it when a
 * write intervenes.
 */
suspend fun <T> readAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction<T> { action() }

suspend fun <T> writeAction(action: () -> T): T = edtWriteAction(action)

suspend fun <T> edtWriteAction(action: () -> T): T =
  withContext(Dispatchers.EDT) { ApplicationManager.getApplication().runWriteAction<T> { action() } }

fun invokeLater(modalityState: ModalityState? = null, block: () -> Unit) {
  ApplicationManager.getApplication().invokeLater({ block() }, modalityState ?: ModalityState.NON_MODAL)
}

fun <T> runReadAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction<T> { action() }

fun <T> runWriteAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction<T> { action() }
