/*
 * Describes a table's shape as one serializable value: its row count, index column width, column
 * names and nullable column types, plus optional dimension text, table type, column hierarchy,
 * statistics and visualization data.
 */
package com.intellij.scientific.tables.api

import com.intellij.scientific.tables.ColumnTreeNode
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization covers every property, so each referenced type must itself be
 * serializable; dim and tableType are var, so they can be set after the object is built.
 */
@Serializable
data class DSDataFrameInfo(val rows: Int,
                           val indexColumnWidth: Int,
                           val columnNames: List<String>,
                           val columnTypes: List<String?>,
                           var dim: String? = null,
                           var tableType: DSTableDataType? = null,
                           val hierarchyRoot: ColumnTreeNode? = null,
                           val dataStatistics: TableStatisticsData? = null,
                           val dataVisualization: TableVisualizationData? = null)
