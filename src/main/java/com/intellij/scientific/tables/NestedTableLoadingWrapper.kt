/*
 * Adapts a grid column so that reading a cell may also load a nested table's rows. Every metadata
 * getter forwards to the wrapped column; only getValue adds behaviour, by going through
 * loadNestedTableIfNeeded with a retriever fixed at construction.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow
import com.intellij.openapi.util.NlsSafe

internal class NestedTableLoadingWrapper(
  private val delegateColumn: GridColumn,
  nestedTableDataRetriever: NestedTableDataRetrieverFromDataSource,
) : GridColumn {
  private val currentTableDataRetriever: NestedTableDataRetrieverFromDataSource =
    nestedTableDataRetriever.asTopLevelTableDataRetrieverFromDataSource()


  override fun getValue(row: GridRow): Any? = loadNestedTableIfNeeded(row, delegateColumn, currentTableDataRetriever)
  override fun getColumnNumber(): Int = delegateColumn.columnNumber
  override fun getType(): Int = delegateColumn.type
  override fun getName(): @NlsSafe String = delegateColumn.name
  override fun getTypeName(): @NlsSafe String? = delegateColumn.typeName
}
