/*
 * Splits a DTrace full dump into three aggregated sections and sends each line to the parser for
 * the section whose start marker came last. Each section's builder can then be read back through
 * getChartBuilders, keyed by section label.
 */
package com.intellij.profiler.dtrace

import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.LineByLineParser
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.ThreadInfo

internal class FullDumpParser<FrameItem : BaseCallStackElement>(
  private val threadNameMapper: (String) -> ThreadInfo,
  private val frameItemMapper: (String) -> FrameItem
) : LineByLineParser() {

  /**
   * There is one parser per section label, and each has its own builder, so the sections never
   * share data.
   */
  private val parsers = arrayOf("IO Read", "IO Write", "CPU Samples")
    .associateWith { DTraceAggregatedDumpParser(DummyCallTreeBuilder(), threadNameMapper, frameItemMapper) }

  private var currentParser: DTraceAggregatedDumpParser<FrameItem>? = null

  fun getChartBuilders(): Map<String, DummyCallTreeBuilder<FrameItem>> = parsers.mapValues { it.value.dataBuilder }

  /**
   * Marker lines only switch the active parser and are never forwarded. Lines before the first
   * start marker or after an end marker are dropped, because currentParser is null there.
   */
  override fun consumeLine(line: String) {
    when (line) {
      "<aggregated-data-tag>IO Read</data-start>" -> {
        currentParser = parsers["IO Read"]
      }
      "<aggregated-data-tag></data-end>" -> {
        currentParser = null
      }
      "<aggregated-data-tag>CPU Samples</data-start>" -> {
        currentParser = parsers["CPU Samples"]
      }
      "<aggregated-data-tag>IO Write</data-start>" -> {
        currentParser = parsers["IO Write"]
      }
      else -> {
        currentParser?.consumeLine(line)
      }
    }
  }
}
