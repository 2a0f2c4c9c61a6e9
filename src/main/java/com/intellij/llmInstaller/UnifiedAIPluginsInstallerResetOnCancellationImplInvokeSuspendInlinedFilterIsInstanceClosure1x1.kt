package com.intellij.llmInstaller

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a flow and hands each upstream value to a wrapping collector, so the filtering happens
 * inside collect.
 */
class UnifiedAIPluginsInstallerResetOnCancellationImplInvokeSuspendInlinedFilterIsInstanceClosure1x1(private val flow: Flow<*>) : Flow<Any> {
  @Suppress("UNCHECKED_CAST")
  override suspend fun collect(collector: FlowCollector<Any>) {
    return flow.collect(UnifiedAIPluginsInstallerResetOnCancellationImplInvokeSuspendInlinedFilterIsInstanceClosure1x1x2(collector))
  }
}
