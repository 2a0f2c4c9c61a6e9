/*
 * Forwards to the wrapped collector only values that are AiaLlmStreamText, and silently drops
 * every other value.
 */
package com.intellij.ml.llm.vcs.completion

import com.intellij.ml.llm.core.models.api.AiaLlmStreamText
import kotlinx.coroutines.flow.FlowCollector

class FilterIsInstanceCollector<in T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (value is AiaLlmStreamText) {
            downstream.emit(value)
        }
    }
}
