/*
 * Deferred additional table data that exposes a nullable list of per-column visualization data.
 */
package com.intellij.scientific.tables.api

import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnVisualizationData

interface TableVisualizationData : AdditionalTableDataDeferredToCompute {
  val tableVisualizationData: List<ColumnVisualizationData>?
}
