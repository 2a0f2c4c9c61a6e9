/*
 * Holds the filter expression applied to a grid, a one-step filter history, and the columns and
 * comparison types that can be offered for filtering. Columns come from the grid model and
 * comparison types from the loader's current data provider.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.ModelIndexSet
import com.intellij.scientific.tables.api.DSTableDataProvider
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.api.FilterExpression

class DSFilteringModel(private val loader: DSGridLoader,
                       private val model: GridModel<GridRow, GridColumn>) {
  /**
   * Setting or clearing this value never writes to the history; only logFilterToHistory does that.
   */
  private var filterExpression: FilterExpression? = null
  private var filterHistory: DSHistoryForFilter? = null

  fun setFilters(filter: FilterExpression?) {
    this.filterExpression = filter
  }

  fun getAppliedFilters(): FilterExpression? = filterExpression

  fun clearFilters() {
    filterExpression = null
  }

  fun getComparisonTypes(): List<FilterComparisonType> {
    val dataRetriever = loader.tableDataRetrieverFromDataSource
    return filterComparisonTypesByTableType(dataRetriever?.tableDataProvider)
  }

  fun getColumns(): List<GridColumn> = model.getColumns().filterIndexColumns()

  fun getColumns(columnsIndexSet: ModelIndexSet<GridColumn>): List<GridColumn> {
    return model.getColumns(columnsIndexSet).filterIndexColumns()
  }

  // Keeps only data columns, dropping index columns and any non-DS columns
  private fun List<GridColumn>.filterIndexColumns(): List<GridColumn> =
    this.mapNotNull { it as? DSGridColumn }.filter { !it.isIndexColumn }.toMutableList()

  /**
   * Moves the last logged current filter into the previous slot, so only one step back is kept. On
   * the first call the previous filter is null, and logging the same filter twice makes previous
   * equal current.
   */
  fun logFilterToHistory(filter: FilterExpression?) {
    val previousFilter = filterHistory?.currentFilter
    filterHistory = DSHistoryForFilter(previousFilter, filter)
  }

  fun getPreviousFilterOrNull(): FilterExpression? = filterHistory?.previousFilter

  /**
   * Without a data provider, every FilterComparisonType entry is offered.
   */
  private fun filterComparisonTypesByTableType(dataProvider: DSTableDataProvider?): List<FilterComparisonType> {
    return dataProvider?.getSupportedFilterComparisonTypes() ?: FilterComparisonType.entries.toList()
  }
}
