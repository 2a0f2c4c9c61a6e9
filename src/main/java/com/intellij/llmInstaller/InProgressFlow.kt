/*
 * Wraps any flow as a Flow<Any>, passing each collection through an InProgressCollector built
 * around the caller's collector.
 */
package com.intellij.llmInstaller

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InProgressFlow(private val flow: Flow<*>) : Flow<Any> {
  @Suppress("UNCHECKED_CAST")
  override suspend fun collect(collector: FlowCollector<Any>) {
    return flow.collect(InProgressCollector(collector))
  }
}
