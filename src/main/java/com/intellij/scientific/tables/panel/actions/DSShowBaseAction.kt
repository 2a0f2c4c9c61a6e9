/*
 * Base class for toggle actions that switch a table view. update shows them only when the context
 * holds a data grid without nested table support and the table's retriever reports a dynamic
 * table.
 */
package com.intellij.scientific.tables.panel.actions

import com.intellij.database.DatabaseDataKeys
import com.intellij.database.datagrid.DataGridWithNestedTables
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY

abstract class DSShowBaseAction : DumbAwareToggleAction(), ActionRemoteBehaviorSpecification.Frontend {
  enum class ViewPageType {
    TABLE, CHART, SPLIT
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // super.update runs first so the toggle's selected state is refreshed before visibility is
    // set.
    super.update(e)
    val grid = e.getData(DatabaseDataKeys.DATA_GRID_KEY) ?: run {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    // Grids with nested tables enabled hide these actions. A missing table, a missing retriever or
    // a null isDynamicTable also count as not visible through the == true comparison.
    val isNestedTablesSupported = grid is DataGridWithNestedTables && grid.isNestedTableSupportEnabled
    val isVisible = if (!isNestedTablesSupported) {
      e.getData(DS_TABLE_DATA_KEY)?.tableDataRetrieverFromDataSource?.isDynamicTable == true
    } else false

    e.presentation.setEnabledAndVisible(isVisible)
  }
}
