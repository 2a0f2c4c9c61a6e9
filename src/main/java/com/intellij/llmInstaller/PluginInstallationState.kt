package com.intellij.llmInstaller

import kotlinx.coroutines.flow.Flow

/**
 * State of the AI plug-ins installation started from the hub.
 */
sealed class PluginInstallationState {
  data object NotStarted : PluginInstallationState()

  /**
   * [result] replays the outcome: true when the plug-ins were installed and a restart is needed.
   */
  class InProgress(val result: Flow<Result<Boolean>>) : PluginInstallationState()
}

/**
 * Installation failures carried in the result of [PluginInstallationState.InProgress].
 */
sealed class PluginInstallationOutcomeFailure(message: String?) : Exception(message) {
  /**
   * RestartRequired and Cancelled carry no message.
   */
  class RestartRequired : PluginInstallationOutcomeFailure(null)
  class Cancelled : PluginInstallationOutcomeFailure(null)
  class Failed(message: String?, cause: Throwable? = null) : PluginInstallationOutcomeFailure(message) {
    init {
      // The cause goes through initCause because the superclass takes only a message; it can be
      // set once.
      cause?.let { initCause(it) }
    }
  }
}
