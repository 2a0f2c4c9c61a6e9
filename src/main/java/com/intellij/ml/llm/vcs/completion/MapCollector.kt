/*
 * Emits each value's content after casting it to AiaLlmStreamText, so a value of any other type
 * throws ClassCastException.
 */
package com.intellij.ml.llm.vcs.completion

import com.intellij.ml.llm.core.models.api.AiaLlmStreamText
import kotlinx.coroutines.flow.FlowCollector

class MapCollector<in T>(private val downstream: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        (value as AiaLlmStreamText).let { downstream.emit(it.content) }
    }
}
