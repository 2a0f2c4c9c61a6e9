/*
 * A panel with a caller-supplied BorderLayout that publishes a ChartPage, a DSTable and the
 * table's grid to the UI data context, for actions invoked within it.
 */
package com.intellij.scientific.tables.charts.panel.actions

import com.intellij.charts.core.CHART_PAGE_DATA_KEY
import com.intellij.charts.core.ChartPage
import com.intellij.database.DatabaseDataKeys
import com.intellij.database.datagrid.DataGrid
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.DSTable

import java.awt.BorderLayout

import javax.swing.JPanel

class ChartPagePanel(
  private val chartPage: ChartPage,
  private val table: DSTable,
  layout: BorderLayout
) : JPanel(layout), UiDataProvider {
  override fun uiDataSnapshot(sink: DataSink) {
    sink.set(CHART_PAGE_DATA_KEY, chartPage)
    sink.set(DS_TABLE_DATA_KEY, table)
    // The cast gives null whenever the table's disposable is not a DataGrid.
    sink.set(DatabaseDataKeys.DATA_GRID_KEY, table.disposable as? DataGrid)
  }
}
