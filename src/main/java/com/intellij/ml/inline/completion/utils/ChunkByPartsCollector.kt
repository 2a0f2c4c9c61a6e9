/*
 * Wraps each received string in a StreamingParts.Line and emits it downstream, one line per chunk.
 */
package com.intellij.ml.inline.completion.utils

import kotlinx.coroutines.flow.FlowCollector

class ChunkByPartsCollector<T>(private val downstream: FlowCollector<StreamingParts.Line>) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    downstream.emit(StreamingParts.Line(value))
  }
}
