/*
 * Turns a string flow into a StreamingParts.Line flow, so each collection collects upstream again
 * through ChunkByPartsCollector.
 */
package com.intellij.ml.inline.completion.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LinePartsFlow(
  private val upstream: Flow<String>,
) : Flow<StreamingParts.Line> {
  override suspend fun collect(collector: FlowCollector<StreamingParts.Line>) {
    upstream.collect(ChunkByPartsCollector<String>(collector))
  }
}
