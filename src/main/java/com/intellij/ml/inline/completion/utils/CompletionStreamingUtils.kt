package com.intellij.ml.inline.completion.utils

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import com.intellij.ml.inline.completion.impl.StreamingProposal

/** A part of a streamed model answer. */
sealed interface StreamingParts {
  val content: String

  data class Line(override val content: String) : StreamingParts
}

/**
 * For parts "ab" then "c\nd", chunkToFirstAndRest emits "abc" and then "abc\nd". With no parts at
 * all, it emits "" once.
 */
object CompletionStreamingUtils {
  /** Each streamed string as a part. */
  fun chunkByParts(stream: Flow<String>): Flow<StreamingParts.Line> = LinePartsFlow(stream)

  /**
   * The growing text of a proposal from its streamed parts: the first line as soon as it is complete,
   * then the whole text at the end; with [fixIndentation], white space at the end is dropped.
   */
  fun chunkToFirstAndRest(parts: Flow<StreamingParts>, fixIndentation: Boolean): Flow<StreamingProposal.Data> = flow {
    val text = StringBuilder()
    var firstLineSent = false
    parts.collect { part ->
      text.append(part.content)
      val lineEnd = text.indexOf("\n")
      if (!firstLineSent && lineEnd >= 0) {
        firstLineSent = true
        emit(StreamingProposal.Data(text.substring(0, lineEnd)))
      }
    }
    emit(StreamingProposal.Data(if (fixIndentation) text.trimEnd().toString() else text.toString()))
  }

  /** The same flow, which fails when collected a second time: a streamed answer can only be read once. */
  @JvmName("assertThisCollectedOnce")
  fun <T> Flow<T>.assertCollectedOnce(): Flow<T> = assertCollectedOnce(this)

  /**
   * Each call makes its own flag, so wrapping the same flow twice gives two wrappers that can each
   * be collected once.
   */
  fun <T> assertCollectedOnce(flow: Flow<T>): Flow<T> = object : Flow<T> {
    private val collected = AtomicBoolean(false)

    override suspend fun collect(collector: FlowCollector<T>) {
      // compareAndSet lets only one of two concurrent collections through. The other gets an
      // IllegalStateException before the upstream is touched.
      check(collected.compareAndSet(false, true)) { "The flow was already collected" }
      flow.collect(ForwardingCollector(collector))
    }
  }
}
