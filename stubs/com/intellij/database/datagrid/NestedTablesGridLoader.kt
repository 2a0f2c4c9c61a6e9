// Stand-in for the data grid's loader that enters and leaves nested tables.
package com.intellij.database.datagrid

interface NestedTablesGridLoader {
  fun enterNestedTable(coordinate: NestedTablesDataGridModel.NestedTableCellCoordinate, nestedTable: NestedTable)
  fun exitNestedTable(steps: Int)
}
