// Stand-in for the data grid's per-column statistics and chart data.
package com.intellij.database.run.ui.table.statisticsPanel.types

data class ColumnStatistic(val statisticsName: String, val statisticsValue: String)

data class ColumnDescriptionStatistics(val columnStatistics: List<ColumnStatistic>)

class ColumnVisualizationData
