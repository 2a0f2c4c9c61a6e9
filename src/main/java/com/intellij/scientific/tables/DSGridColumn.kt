/*
 * Describes one table column to the grid by its name, type, type name and position. Index columns
 * get the highlighted attribute and are left out of the filterable columns.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.mutating.ColumnDescriptor
import com.intellij.scientific.tables.api.TableStatisticsData

class DSGridColumn(private val columnName: String,
                   private val columnType: Int,
                   private val columnTypeName: String?,
                   val showTypeName: Boolean,
                   private val columnIndex: Int,
                   val isIndexColumn: Boolean,
                   val isStatisticsHeadersSupported: Boolean = false,
                   val dataDescription: TableStatisticsData?) : GridColumn {
  override fun getName(): String = columnName
  override fun getType(): Int = columnType
  override fun getTypeName(): String? = columnTypeName
  override fun getColumnNumber(): Int = columnIndex

  /**
   * Each instance creates this set; attributes returns it for index columns and an empty set
   * otherwise.
   */
  private val HIGHLIGHTED_COLUMN: Set<ColumnDescriptor.Attribute> = setOf(ColumnDescriptor.Attribute.HIGHLIGHTED)

  val attributes: Set<ColumnDescriptor.Attribute>
    get() = if (isIndexColumn) HIGHLIGHTED_COLUMN else emptySet()
}
