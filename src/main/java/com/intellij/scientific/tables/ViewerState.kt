/*
 * A viewer snapshot holding the initial expression, data frame info, optional sort keys, optional
 * nested-table coordinate and index column width.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.NestedTablesDataGridModel
import com.intellij.scientific.tables.api.DSDataFrameInfo
import javax.swing.RowSorter

/**
 * Must be immutable
 */
internal data class ViewerState(val initExpression: String,
                                val dataFrameInfo: DSDataFrameInfo,
                                val keys: List<RowSorter.SortKey>? = null,
                                val coordinate: NestedTablesDataGridModel.NestedTableCellCoordinate? = null,
                                val indexColumnWidth: Int = 0) {
  /**
   * Copies every field of state but replaces the sort keys, the same as state.copy(keys = keys);
   * passing null clears them.
   */
  constructor(state: ViewerState, keys: List<RowSorter.SortKey>?) : this(state.initExpression,
                                                                         state.dataFrameInfo,
                                                                         keys,
                                                                         state.coordinate,
                                                                         state.indexColumnWidth)
}
