/*
 * Sorting model that allows additive sorting, shows no sorting text, and enables sorting only when
 * the retriever reports a dynamic table.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.AbstractGridSortingModel
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource

class DSSortingModel(private val getTableDataRetrieverFromDataSource: () -> DSTableDataRetrieverFromDataSource?)
  : AbstractGridSortingModel<GridRow, GridColumn>({ null }) {
  override fun getAppliedSortingText(): String = ""

  // A null retriever disables sorting.
  override fun isSortingEnabled(): Boolean = getTableDataRetrieverFromDataSource()?.isDynamicTable ?: false

  override fun supportsAdditiveSorting(): Boolean = true
}
