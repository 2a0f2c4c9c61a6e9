/*
 * Wraps an upstream flow so that each collection routes its elements through a
 * StreamTextFilterCollector before they reach the caller's collector.
 */
package com.intellij.ml.llm.completion.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StreamTextFilterFlow(private val upstream: Flow<*>) : Flow<Any?> {
  override suspend fun collect(collector: FlowCollector<Any?>) {
    this.upstream.collect(StreamTextFilterCollector(collector))
  }
}
