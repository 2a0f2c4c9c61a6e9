package com.intellij.profiler.dtrace

import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.LineByLineParser
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.ThreadInfo

/**
 * Parses one `printa` dump of an aggregation keyed by `[tid, ustack()]`: each entry is the thread id on a line, the
 * stack frames leaf first, then the aggregated value (samples or bytes) on a line of its own.
 */
internal class DTraceAggregatedDumpParser<FrameItem : BaseCallStackElement>(
  val dataBuilder: DummyCallTreeBuilder<FrameItem>,
  private val threadNameMapper: (String) -> ThreadInfo,
  private val frameItemMapper: (String) -> FrameItem
) : LineByLineParser() {
  /**
   * Null between entries; the first number line after an entry becomes the next thread id.
   */
  private var thread: String? = null
  private val frames = ArrayList<String>()

  override fun consumeLine(line: String) {
    val text = line.trim()
    if (text.isEmpty()) return
    // A frame line that parses as a number is taken as the value and ends the entry early.
    val number = text.toLongOrNull()
    when {
      // Until a thread id is seen, lines that are not numbers are dropped.
      thread == null -> if (number != null) thread = text
      // Frames arrive leaf first and are reversed when the entry ends, so addStack gets them root
      // first.
      number == null -> frames.add(text)
      else -> {
        // the value ends the entry; a stack with no frames adds nothing
        dataBuilder.addStack(threadNameMapper(thread!!), frames.asReversed().map(frameItemMapper), number)
        thread = null
        frames.clear()
      }
    }
  }
}
