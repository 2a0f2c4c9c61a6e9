/*
 * Extension point through which plugins supply a statistics header for a result table view; the
 * companion asks each registered provider in extension-list order and keeps the first non-null
 * header.
 */
package com.intellij.scientific.tables.api

import com.intellij.database.run.ui.table.TableResultView
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsTableHeader
import com.intellij.openapi.extensions.ExtensionPointName

interface StatisticsTableHeaderProvider {
  fun getTableHeader(
    table: TableResultView,
    tableDataRetriever: DSTableDataRetrieverFromDataSource
  ): StatisticsTableHeader?

  companion object {
    val EP_NAME: ExtensionPointName<StatisticsTableHeaderProvider> =
      ExtensionPointName.create("com.intellij.database.datagrid.statisticsTableHeaderProvider")

    // Yields null when no provider is registered or every provider returns null; once one provider
    // answers, later ones are not called.
    fun createStatisticsTableHeader(
      table: TableResultView,
      tableDataRetriever: DSTableDataRetrieverFromDataSource
    ): StatisticsTableHeader? = EP_NAME.extensionList.firstNotNullOfOrNull { it.getTableHeader(table, tableDataRetriever) }
  }
}
