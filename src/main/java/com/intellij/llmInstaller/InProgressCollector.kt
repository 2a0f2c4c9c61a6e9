package com.intellij.llmInstaller

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector of [InProgressFlow]: passes on only
 * the [PluginInstallationState.InProgress] values.
 */
class InProgressCollector(
  private val collector: FlowCollector<Any>,
) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    // NotStarted, null and any other value are dropped; only InProgress reaches collector.
    if (value is PluginInstallationState.InProgress) {
      collector.emit(value)
    }
  }
}
