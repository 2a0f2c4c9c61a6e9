package com.intellij.ml.inline.completion.utils

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A part of a streamed model answer. */
sealed interface StreamingParts {
  val content: String

  data class Line(override val content: String) : StreamingParts
}

object CompletionStreamingUtils {
  /** Each streamed string as a part. */
  fun chunkByParts(stream: Flow<String>): Flow<StreamingParts.Line> = CompletionStreamingUtilsChunkByPartsInlinedMapClosure(stream)

  /** The same flow, which fails when collected a second time: a streamed answer can only be read once. */
  fun <T> assertCollectedOnce(flow: Flow<T>): Flow<T> = object : Flow<T> {
    private val collected = AtomicBoolean(false)

    override suspend fun collect(collector: FlowCollector<T>) {
      check(collected.compareAndSet(false, true)) { "The flow was already collected" }
      flow.collect(CompletionStreamingUtilsAssertCollectedOnceClosure1x2(collector))
    }
  }
}
