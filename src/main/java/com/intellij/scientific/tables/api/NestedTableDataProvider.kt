package com.intellij.scientific.tables.api

import com.intellij.database.datagrid.NestedTablesDataGridModel

/**
 * The path lists cell coordinates from the outer table inward, one step per nesting level.
 */
interface NestedTableDataProvider : DSTableDataProvider {
  /**
   * Returns a command which can be used to retrieve the nested table at the given [path].
   */
  fun getNestedTableCommand(
    tableVariable: String,
    path: List<NestedTablesDataGridModel.NestedTableCellCoordinate>
  ): String
}
