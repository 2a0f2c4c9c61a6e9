/*
 * Deferred additional table data that exposes a nullable list of per-column description
 * statistics.
 */
package com.intellij.scientific.tables.api

import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnDescriptionStatistics

interface TableStatisticsData : AdditionalTableDataDeferredToCompute {
  val tableStatisticsData: List<ColumnDescriptionStatistics>?
}
