// Stand-in for the host platform's application: services, threading and read/write actions.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable
import java.util.concurrent.Callable
import java.util.concurrent.Future

interface Application : ComponentManager {
  val isDispatchThread: Boolean
  val isUnitTestMode: Boolean
  val isHeadlessEnvironment: Boolean
  val isInternal: Boolean
  val isEAP: Boolean

  fun invokeLater(runnable: Runnable)
  /**
   * The modality state is dropped here, unlike the host, which runs the runnable only once that
   * modality allows it.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)
  fun invokeAndWait(runnable: Runnable)
  fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)
  fun executeOnPooledThread(runnable: Runnable): Future<*>
  fun <T> executeOnPooledThread(callable: Callable<T>): Future<T>
  fun runReadAction(runnable: Runnable)
  fun <T> runReadAction(computable: Computable<T>): T
  fun <T, E : Throwable> runReadAction(computable: ThrowableComputable<T, E>): T
  fun runWriteAction(runnable: Runnable)
  fun <T> runWriteAction(computable: Computable<T>): T
  fun saveSettings()
}

class ModalityState private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmField val NON_MODAL = ModalityState("NON_MODAL")
    @JvmStatic fun any(): ModalityState = NON_MODAL
    @JvmStatic fun current(): ModalityState = NON_MODAL
  }
}
