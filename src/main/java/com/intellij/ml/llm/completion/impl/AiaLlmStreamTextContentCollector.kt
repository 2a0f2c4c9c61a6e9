/*
 * Forwards the content of each stream text chunk to a string collector.
 */
package com.intellij.ml.llm.completion.impl

import com.intellij.ml.llm.core.models.api.AiaLlmStreamText

import kotlinx.coroutines.flow.FlowCollector

internal class AiaLlmStreamTextContentCollector<T>(private val downstream: FlowCollector<String>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Any element that is not an AiaLlmStreamText fails here with a ClassCastException.
    value as AiaLlmStreamText
    val content = value.content
    downstream.emit(content)
  }
}
