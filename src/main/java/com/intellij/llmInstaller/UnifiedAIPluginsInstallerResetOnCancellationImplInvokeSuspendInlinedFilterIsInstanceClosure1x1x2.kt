package com.intellij.llmInstaller

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector of [UnifiedAIPluginsInstallerResetOnCancellationImplInvokeSuspendInlinedFilterIsInstanceClosure1x1]: passes on only
 * the [PluginInstallationState.InProgress] values.
 */
class UnifiedAIPluginsInstallerResetOnCancellationImplInvokeSuspendInlinedFilterIsInstanceClosure1x1x2(
  private val collector: FlowCollector<Any>,
) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    if (value is PluginInstallationState.InProgress) {
      collector.emit(value)
    }
  }
}
