package com.intellij.profiler.api

import com.intellij.util.messages.Topic

/** A share of a parent: [numerator] of [denominator]. */
data class Fraction(val numerator: Long, val denominator: Long) {
  /** 0 when the denominator is 0. */
  fun asDouble(): Double = if (denominator == 0L) 0.0 else numerator.toDouble() / denominator
}

/** Writes a value of a metric for the views. */
fun interface ValueMetricPrinter {
  fun print(metric: ValueMetric, value: Long): String

  companion object {
    /** The metric's own format. */
    @JvmField
    val Default: ValueMetricPrinter = ValueMetricPrinter { metric, value -> metric.format(value) }
  }
}

/** The value with the metric's name after it, "12 Samples". */
class ValueMetricPrinterWithUnits(private val delegate: ValueMetricPrinter) : ValueMetricPrinter {
  override fun print(metric: ValueMetric, value: Long): String = "${delegate.print(metric, value)} ${metric.name}"
}

/** The value with the unit only where the metric has one of its own (samples are plain counts). */
class ValueMetricPrinterWithOptionalUnits(private val delegate: ValueMetricPrinter) : ValueMetricPrinter {
  /**
   * An empty unit means a plain count: 12 samples print "12", and 5 with unit "ms" prints "5 ms".
   */
  override fun print(metric: ValueMetric, value: Long): String =
    if (metric.unit.isEmpty()) delegate.print(metric, value) else "${delegate.print(metric, value)} ${metric.unit}"
}

/** Told when the call tree filters change, so that the views show the trees anew. */
fun interface CallTreeFilterListener {
  fun settingsChanged()

  companion object {
    // Subscribers connect to this topic on a message bus; the string is only its display name.
    @JvmField
    val TOPIC: Topic<CallTreeFilterListener> = Topic("profiler call tree filters", CallTreeFilterListener::class.java)
  }
}
