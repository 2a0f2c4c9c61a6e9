package com.intellij.scientific.tables.panel.filtering

import com.intellij.database.datagrid.GridColumn
import com.intellij.scientific.tables.api.FilterOperator

/**
 * Orders the filter view's columns by their number in the table.
 */
class ByColumnNumber : Comparator<GridColumn> {
  /**
   * Ascending by column number; equal numbers compare as 0.
   */
  override fun compare(a: GridColumn, b: GridColumn): Int = a.columnNumber.compareTo(b.columnNumber)
}

/**
 * Text of an operator in the operator combo box.
 */
object OperatorDisplayName {
  /**
   * A null operator gives null text.
   */
  fun invoke(operator: FilterOperator?): String? = operator?.displayName
}
