/*
 * A Swing panel with no layout manager that exposes its DSTable to the UI data context, so actions
 * triggered from it can reach the table.
 */
package com.intellij.scientific.tables.charts.panel.actions

import com.intellij.database.DatabaseDataKeys
import com.intellij.database.datagrid.DataGrid
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.DSTable

import javax.swing.JPanel

class ChartLoadingPanel(
  private val table: DSTable
) : JPanel(null), UiDataProvider {
  override fun uiDataSnapshot(sink: DataSink) {
    sink.set(DS_TABLE_DATA_KEY, table)
    // The cast gives null whenever the table's disposable is not a DataGrid.
    sink.set(DatabaseDataKeys.DATA_GRID_KEY, table.disposable as? DataGrid)
  }
}
