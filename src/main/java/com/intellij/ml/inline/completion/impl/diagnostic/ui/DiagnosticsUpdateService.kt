package com.intellij.ml.inline.completion.impl.diagnostic.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.CoroutineScope

/** Holds the scope in which the diagnostics window applies its updates. */
@Service(Service.Level.APP)
class DiagnosticsUpdateService(val diagnosticsScope: CoroutineScope) {
  companion object {
    /**
     * One instance per application; the platform supplies the scope and cancels it when the
     * service is disposed.
     */
    fun getInstance(): DiagnosticsUpdateService = service()
  }
}

/** Whether the diagnostics window collects the events of completion sessions. */
fun isMLCompletionDiagnosticsEnabled(): Boolean = Registry.`is`("ml.completion.diagnostics.enabled", false)
