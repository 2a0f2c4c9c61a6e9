/*
 * Project-level service that publishes message strings through a shared flow, so that collectors
 * see the latest one.
 */
package com.intellij.llmInstaller.api

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
@Service(Service.Level.PROJECT)
class AiAgentPromo {

  companion object {
    fun getInstance(project: Project): AiAgentPromo = project.service()
  }

  /**
   * Replay of one, no extra buffer and DROP_OLDEST mean a late subscriber gets only the newest
   * message, and emit never suspends.
   */
  val messages: SharedFlow<String> = MutableSharedFlow(1, 0, BufferOverflow.DROP_OLDEST)

  suspend fun emit(value: String) {
    (messages as MutableSharedFlow<String>).emit(value)
  }
}
