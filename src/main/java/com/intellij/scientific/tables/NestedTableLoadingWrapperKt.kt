/*
 * Reads a cell and, if it holds a DynamicNestedTable, runs a row-loading task on the calling
 * thread before returning it; both column wrappers call this from getValue.
 */
@file:JvmName("NestedTableLoadingWrapperKt")

package com.intellij.scientific.tables

import com.intellij.database.datagrid.DynamicNestedTable
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.NestedTablesDataGridModel
import com.intellij.scientific.tables.dump.NestedTableAwareDataProducer

internal fun loadNestedTableIfNeeded(
  row: GridRow,
  column: GridColumn,
  nestedTableDataRetriever: NestedTableDataRetrieverFromDataSource,
): Any? {
  val cellValue = column.getValue(row)
  // Any other value, including null, is passed through unchanged.
  if (cellValue !is DynamicNestedTable) {
    return cellValue
  }
  // The task works on this shallow copy, and the copy is what gets returned, not the cell's own
  // object.
  val nestedTable = cellValue.shallowCopy()
  val task = NestedTableAwareDataProducer.LoadNestedTableRowsTask(nestedTableDataRetriever)

  //TODO if caring about performance, then we should run loading in a separate thread
  task.accept(listOf(NestedTablesDataGridModel.NestedTableCellCoordinate(row, column)), nestedTable)

  return nestedTable
}
