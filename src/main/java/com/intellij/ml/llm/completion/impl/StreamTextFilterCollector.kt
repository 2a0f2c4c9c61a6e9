package com.intellij.ml.llm.completion.impl

import com.intellij.ml.llm.core.models.api.AiaLlmStreamText
import kotlinx.coroutines.flow.FlowCollector

/** Passes on only the text pieces of a streamed answer. */
internal class StreamTextFilterCollector(
  private val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    // Other values are dropped silently, not failed on.
    if (value is AiaLlmStreamText) downstream.emit(value)
  }
}
