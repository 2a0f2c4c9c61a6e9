/*
 * Wraps a profiled thread with one primary metric value and a list of secondary metric values for
 * display. The factory substitutes NoMetric when no primary value is given and derives the
 * secondary metrics from the thread, currently just its native id when non-blank.
 */
package com.intellij.profiler.ui.threadview

import com.intellij.profiler.model.ThreadInfo

class UIVisibleThreadInfo private constructor(
  val threadInfo: ThreadInfo,
  val primaryMetricValue: ThreadMetricValue<*>,
  private val secondaryMetricValues: List<ThreadMetricValue<*>>
) {
  val secondaryMetrics: List<ThreadMetric<out Comparable<*>>>

  init {
    secondaryMetrics = secondaryMetricValues.map { it.metric }
  }

  val secondaryMetricsRepresentation: String
    get() {
      // Keeps visible metrics with non-empty data, joined by comma and space; a thread with a
      // blank native id has no secondary metrics and yields an empty string.
      return secondaryMetricValues.filter {
        it.metric.isVisible && it.data.toString().isNotEmpty()
      }.joinToString(", ") {
        it.representation
      }
    }

  companion object {
    fun from(threadInfo: ThreadInfo, primaryMetric: ThreadMetricValue<*>? = null): UIVisibleThreadInfo {
      val secondaryMetrics = buildSecondaryMetrics(threadInfo)

      return if (primaryMetric == null) {
        UIVisibleThreadInfo(threadInfo, NoMetric.buildValue(""), secondaryMetrics)
      }
      else {
        UIVisibleThreadInfo(threadInfo, primaryMetric, secondaryMetrics)
      }
    }

    private fun buildSecondaryMetrics(threadInfo: ThreadInfo): List<ThreadMetricValue<String>> {
      // An empty or whitespace-only native id adds no metric.
      return threadInfo.nativeId.let { if (it.isBlank()) emptyList() else listOf(ThreadIdMetric.buildValue(it)) }
    }
  }
}
