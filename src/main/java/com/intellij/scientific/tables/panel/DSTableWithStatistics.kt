/*
 * Attaches a statistics header to the grid's table view after each data fetch, when the data
 * source qualifies. fetchData removes any old header on updates and calls the parent fetch. It
 * then starts a coroutine that waits for the fetch callback and, if the fetch succeeded, builds
 * the header on the EDT. On updates the panel mode is taken from the previous header; otherwise it
 * comes from settings, and a settings listener reapplies that choice. The coroutine scope is
 * cancelled when the table's disposable is disposed.
 */
package com.intellij.scientific.tables.panel

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.run.ui.table.TableResultView
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsTableHeader
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.await
import com.intellij.scientific.tables.DSGridLoader
import com.intellij.scientific.tables.DSTableDataRetrieverFromDataSourceImpl
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.StatisticsTableHeaderProvider
import com.intellij.scientific.tables.settings.DSTablesSettingsChangeListener
import com.intellij.scientific.tables.settings.DSTablesSettingsState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DSTableWithStatistics(
  grid: DataGrid,
  loader: DSGridLoader
) : DSTableImpl(grid, loader) {

  companion object {
    private const val PY_STAT_HEADER_COLUMNS_LIMIT: Int = 200
    private const val PY_STAT_HEADER_ROWS_LIMIT: Int = 80000000
    private const val PY_STAT_HEADER_SMALL_TABLES_ROWS_MIN_LIMIT: Int = 50
    private const val PY_STAT_HEADER_SMALL_TABLES_ROWS_MAX_LIMIT: Int = 600000

    private fun isTableWithMultiIndex(tableDataRetriever: DSTableDataRetrieverFromDataSource): Boolean {
      // An index width above 1 counts as a multi-index table, and such tables get no statistics
      // header.
      return tableDataRetriever.indexColumnWidth > 1
    }

    /**
     * Every condition must hold: a dynamic table, at most 200 columns, at most 80000000 rows,
     * statistics present, a single index and a supported type. For example, 200 columns passes and
     * 201 fails.
     */
    fun isStatisticsHeadersSupported(tableDataRetriever: DSTableDataRetrieverFromDataSource): Boolean {
      val tableType = tableDataRetriever.tableType
      val dataDescription = tableDataRetriever.dataFrameInfo.dataStatistics

      return tableDataRetriever.isDynamicTable && tableDataRetriever.nColumns <= PY_STAT_HEADER_COLUMNS_LIMIT
             && tableDataRetriever.nRows <= PY_STAT_HEADER_ROWS_LIMIT && dataDescription != null &&
             !isTableWithMultiIndex(tableDataRetriever) && tableType in DSTableDataType.IS_STATISTICS_HEADERS_SUPPORTED
    }
  }

  /**
   * Assumes the grid's result view is a TableResultView, because the cast fails at construction
   * otherwise.
   */
  private val underlyingTable: TableResultView = (grid.getResultView() as TableResultView)

  /**
   * Keeps the latest header so that its panel mode can be read before a replacement is created.
   */
  var statisticsHeader: StatisticsTableHeader? = null

  /**
   * Cancelling this scope on disposal stops any header coroutine still waiting on a fetch.
   */
  val scope: CoroutineScope = MainScope().also { scope ->
    Disposer.register(disposable, Disposable { scope.cancel() })
  }

  override fun fetchData(
    tableDataRetriever: DSTableDataRetrieverFromDataSource,
    isUpdate: Boolean
  ): ActionCallback {
    // Removing the header before the parent fetch means no header built for the previous data
    // stays attached while new data loads.
    if (isUpdate) {
      removeOldStatisticsHeader()
    }
    val result = super.fetchData(tableDataRetriever, isUpdate)
    // The header is added later by a coroutine, so the callback returned here can complete before
    // any header exists.
    addStatisticsHeaderIfApplicable(tableDataRetriever, result, isUpdate)
    return result
  }

  private fun removeOldStatisticsHeader() {
    underlyingTable.getStatisticsHeader()?.disposeOldTable(underlyingTable, null)
    underlyingTable.setStatisticsHeader(null)
  }

  private fun addStatisticsHeaderIfApplicable(
    tableDataRetriever: DSTableDataRetrieverFromDataSource,
    result: ActionCallback,
    isUpdate: Boolean
  ) {
    // The bus connection is tied to underlyingTable, so the subscription ends when that view is
    // disposed.
    initDSTablesSettingsListener()
    scope.launch {
      result.await()
      // A fetch that reports an error, or a table that fails the support check, gets no header.
      if (result.error == null && isStatisticsHeadersSupported(tableDataRetriever)) {
        // Switches to the EDT with any modality, so the header is built even while a modal dialog
        // is open.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          addStatisticsHeaderAndSetMode(tableDataRetriever, isUpdate)
        }
      }
    }
  }

  internal fun addStatisticsHeaderAndSetMode(
    tableDataRetriever: DSTableDataRetrieverFromDataSource,
    isUpdate: Boolean = false
  ) {
    // Reads the mode before statisticsHeader is overwritten, because the old header is lost after
    // the next statement.
    val mode = statisticsHeader?.getStatisticsPanelMode()
    statisticsHeader = StatisticsTableHeaderProvider.createStatisticsTableHeader(underlyingTable
      ,tableDataRetriever)
      .also { underlyingTable.setStatisticsHeader(it) }
    // Only an update with a previous header keeps its mode; a first load falls back to settings.
    if (isUpdate && mode != null) {
      underlyingTable.setStatisticsPanelMode(mode)
    } else {
      setStatisticsPanelModeFromSettings()
    }
  }

  private fun initDSTablesSettingsListener() {
    ApplicationManager.getApplication().messageBus.connect(underlyingTable)
      .subscribe(DSTablesSettingsChangeListener.DS_TABLES_SETTINGS_TOPIC, DSTablesSettingsChangeListener {
        setStatisticsPanelModeFromSettings()
      })
  }

  private fun setStatisticsPanelModeFromSettings() {
    val statisticsPanelsDefaultModeFromSettings =
      DSTablesSettingsState.getInstance().statisticsPanelsDefaultMode
    // A missing retriever counts as 0 rows, which is below the 50-row minimum, so the table is
    // never treated as small.
    val columnsNumber = tableDataRetrieverFromDataSource?.nColumns ?: 0
    val rowsNumber = tableDataRetrieverFromDataSource?.nRows ?: 0

    // COMPACT replaces OFF only for small tables and only when the flag is set. For example, 10
    // columns and 1000 rows with the default OFF give COMPACT, while 40 rows keep OFF.
    if (isSmallTable(columnsNumber, rowsNumber)
        && statisticsPanelsDefaultModeFromSettings == StatisticsPanelMode.OFF
        && DSTablesSettingsState.getInstance().showCompactStatisticsPanelsForSmallTables) {
      underlyingTable.setStatisticsPanelMode(StatisticsPanelMode.COMPACT)
    } else {
      underlyingTable.setStatisticsPanelMode(statisticsPanelsDefaultModeFromSettings)
    }
  }

  /**
   * Columns must be strictly below 200, and rows must be at least 50 and below 600000.
   */
  private fun isSmallTable(columnsNumber: Int, rowsNumber: Int): Boolean {
    return columnsNumber < PY_STAT_HEADER_COLUMNS_LIMIT
           && rowsNumber >= PY_STAT_HEADER_SMALL_TABLES_ROWS_MIN_LIMIT
           && rowsNumber < PY_STAT_HEADER_SMALL_TABLES_ROWS_MAX_LIMIT
  }

  /**
   * Only the Impl retriever exposes an executor, so any other retriever type yields null.
   */
  fun getDSTableCommandExecutor(): DSTableCommandExecutor? {
    return (tableDataRetrieverFromDataSource as? DSTableDataRetrieverFromDataSourceImpl)?.tableCommandExecutor
  }
}
