package com.intellij.llmInstaller.ui.hub.states

import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.PluginInstallationOutcomeFailure

import javax.swing.JEditorPane

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Turns each installation result into the restart flag and the text shown in pane.
 */
internal class ErrorResultCollector(val isRestart: MutableStateFlow<Boolean?>,
                                    val pane: JEditorPane) : FlowCollector<Result<Boolean>> {
  override suspend fun emit(value: Result<Boolean>) {
    val exceptionOrNull = value.exceptionOrNull()
    when {
      // Failures are checked first. RestartRequired only sets the flag; other failures set it to
      // false, which shows the error icon, and show their message or the generic text.
      exceptionOrNull is PluginInstallationOutcomeFailure -> {
        when (exceptionOrNull) {
          is PluginInstallationOutcomeFailure.RestartRequired -> {
            isRestart.value = true
          }
          else -> {
            isRestart.value = false
            pane.text = exceptionOrNull.message ?: LLMInstallerBundle.message("ai.hub.not.installed.error.unknown")
          }
        }
      }
      // Any other exception matches no branch and leaves pane unchanged.
      value.getOrNull() == false -> {
        isRestart.value = false
        pane.text = LLMInstallerBundle.message("ai.hub.not.installed.error.unknown")
      }

      value.getOrNull() == true -> {
        isRestart.value = true
        pane.text = LLMInstallerBundle.message("ai.hub.not.installed.restart")
      }
    }
  }
}
