// Stand-in for the data grid's nested-table navigation: entering a table pushes a level, exiting pops some.
package com.intellij.database.datagrid.nested

import com.intellij.database.datagrid.NestedTable
import com.intellij.database.datagrid.NestedTablesDataGridModel

interface NestedTablesAware<T> {
  fun enterNestedTable(coordinate: NestedTablesDataGridModel.NestedTableCellCoordinate, nestedTable: NestedTable): T
  fun exitNestedTable(steps: Int): T

  /** A stack that always holds its first element. */
  class NonEmptyStack<T>(first: T) {
    private val items = mutableListOf(first)

    val size: Int get() = items.size

    fun first(): T = items.first()
    fun last(): T = items.last()
    fun push(item: T) {
      items.add(item)
    }

    /** Removes [steps] elements, never the first; gives the last one removed. */
    fun pop(steps: Int): T {
      require(steps in 1 until items.size) { "Cannot pop $steps of ${items.size}" }
      var removed = items.last()
      repeat(steps) { removed = items.removeAt(items.size - 1) }
      return removed
    }

    fun replaceLast(item: T) {
      items[items.size - 1] = item
    }

    fun allExceptFirst(): List<T> = items.drop(1)
  }
}
