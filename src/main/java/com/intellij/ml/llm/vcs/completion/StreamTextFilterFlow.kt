/*
 * Wraps an upstream flow so that each collection runs through FilterIsInstanceCollector, and the
 * collector receives only AiaLlmStreamText values.
 */
package com.intellij.ml.llm.vcs.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StreamTextFilterFlow(private val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(FilterIsInstanceCollector(collector))
    }
}
