package com.intellij.scientific.tables

import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.mutating.ColumnDescriptor
import com.intellij.scientific.tables.api.TableStatisticsData

class DSGridColumn(override val name: String,
                   override val type: Int,
                   override val typeName: String?,
                   val showTypeName: Boolean,
                   override val columnNumber: Int,
                   val isIndexColumn: Boolean,
                   val isStatisticsHeadersSupported: Boolean = false,
                   val dataDescription: TableStatisticsData?) : GridColumn {
  /**
   * Each column holds its own one-element set, returned only for index columns.
   */
  private val HIGHLIGHTED_COLUMN: Set<ColumnDescriptor.Attribute> = setOf(ColumnDescriptor.Attribute.HIGHLIGHTED)

  /**
   * Index columns get HIGHLIGHTED; data columns get no attributes. The set is recomputed on each
   * read.
   */
  val attributes: Set<ColumnDescriptor.Attribute>
    get() = if (isIndexColumn) HIGHLIGHTED_COLUMN else emptySet()
}
