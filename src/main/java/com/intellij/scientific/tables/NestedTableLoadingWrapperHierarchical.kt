/*
 * The same column adapter as the flat wrapper, but for hierarchical extractor columns: getValue
 * goes through loadNestedTableIfNeeded, and every other getter, including isMatchesSelection,
 * forwards to the wrapped column.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.HierarchicalColumnsDataGridModel
import com.intellij.openapi.util.NlsSafe

internal class NestedTableLoadingWrapperHierarchical(
  private val delegateColumn: HierarchicalColumnsDataGridModel.ExtractorHierarchicalGridColumn,
  tableDataRetriever: NestedTableDataRetrieverFromDataSource,
) : HierarchicalColumnsDataGridModel.ExtractorHierarchicalGridColumn {
  /**
   * Computed once at construction through asTopLevelTableDataRetrieverFromDataSource, and every
   * later getValue call uses this same instance.
   */
  private val currentTableDataRetriever: NestedTableDataRetrieverFromDataSource =
    tableDataRetriever.asTopLevelTableDataRetrieverFromDataSource()

  override fun getValue(row: GridRow): Any? = loadNestedTableIfNeeded(row, delegateColumn, currentTableDataRetriever)

  override fun isMatchesSelection(): Boolean = delegateColumn.isMatchesSelection
  override fun getColumnNumber(): Int = delegateColumn.columnNumber
  override fun getType(): Int = delegateColumn.type
  override fun getName(): @NlsSafe String = delegateColumn.name
  override fun getTypeName(): @NlsSafe String? = delegateColumn.typeName
}
