/*
 * Localized labels for statistics tooltip rows, each read from DSTableBundle once, when the object
 * is first accessed, so the strings stay fixed afterward.
 */
package com.intellij.scientific.tables.api

import com.intellij.scientific.tables.DSTableBundle

object StatisticsTooltipFields {
  val dataType: String = DSTableBundle.message("ds.table.tooltip.statistics.data.type")
  val missing: String = DSTableBundle.message("ds.table.tooltip.statistics.missing")
  val count: String = DSTableBundle.message("ds.table.tooltip.statistics.count")
  /**
   * The property is called distinct, but its bundle key ends in unique.
   */
  val distinct: String = DSTableBundle.message("ds.table.tooltip.statistics.unique")
  val top: String = DSTableBundle.message("ds.table.tooltip.statistics.top")
  /**
   * The property is called frequency, but it reads the abbreviated freq key.
   */
  val frequency: String = DSTableBundle.message("ds.table.tooltip.statistics.freq")
  /**
   * Percentile labels exist for 5, 25, 75 and 95; the middle value is exposed as median instead.
   */
  val percentile5: String = DSTableBundle.message("ds.table.tooltip.statistics.percentile5")
  val percentile25: String = DSTableBundle.message("ds.table.tooltip.statistics.percentile25")
  val median: String = DSTableBundle.message("ds.table.tooltip.statistics.median")
  val percentile75: String = DSTableBundle.message("ds.table.tooltip.statistics.percentile75")
  val percentile95: String = DSTableBundle.message("ds.table.tooltip.statistics.percentile95")
  val stdDeviation: String = DSTableBundle.message("ds.table.tooltip.statistics.stdDeviation")
  val min: String = DSTableBundle.message("ds.table.tooltip.statistics.min")
  val max: String = DSTableBundle.message("ds.table.tooltip.statistics.max")
  val mean: String = DSTableBundle.message("ds.table.tooltip.statistics.mean")
}
