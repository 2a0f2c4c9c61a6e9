/*
 * A grid loader that also follows navigation into nested tables: entering or exiting replaces the
 * inherited tableDataRetrieverFromDataSource with the retriever that the current one returns.
 * Navigation does nothing when that retriever is null or is not a
 * NestedTableDataRetrieverFromDataSource.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataHookUpBase
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.MultiPageModel
import com.intellij.database.datagrid.NestedTable
import com.intellij.database.datagrid.NestedTablesDataGridModel
import com.intellij.database.datagrid.NestedTablesGridLoader
import com.intellij.database.run.ui.grid.GridModelUpdater
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource

internal class NestedTablesAwareGridLoaderImpl(
  hookUp: GridDataHookUpBase<GridRow, GridColumn>,
  pageModel: MultiPageModel<GridRow, GridColumn>,
  modelUpdater: GridModelUpdater,
  tableDataRetriever: DSTableDataRetrieverFromDataSource? = null,
) : DSGridLoader(hookUp, pageModel, modelUpdater, tableDataRetriever), NestedTablesGridLoader {

  /**
   * False only when a retriever is set and reports isDynamicTable; with a null retriever, loading
   * is allowed.
   */
  val isLoadAllowed get() = !(tableDataRetrieverFromDataSource?.isDynamicTable ?: false)

  override fun enterNestedTable(coordinate: NestedTablesDataGridModel.NestedTableCellCoordinate, nestedTable: NestedTable) {
    if (tableDataRetrieverFromDataSource !is NestedTableDataRetrieverFromDataSource) return
    // The explicit cast is needed because the property is mutable and inherited, so the is-check
    // above cannot smart-cast it.
    tableDataRetrieverFromDataSource =
      (tableDataRetrieverFromDataSource as NestedTableDataRetrieverFromDataSource).enterNestedTable(coordinate, nestedTable)
  }

  override fun exitNestedTable(steps: Int) {
    if (tableDataRetrieverFromDataSource !is NestedTableDataRetrieverFromDataSource) return
    tableDataRetrieverFromDataSource =
      (tableDataRetrieverFromDataSource as NestedTableDataRetrieverFromDataSource).exitNestedTable(steps)
  }
}
