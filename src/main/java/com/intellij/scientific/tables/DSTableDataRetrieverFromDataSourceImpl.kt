/*
 * Serves a table's rows to the UI in chunks, either by having the data provider evaluate the
 * current table expression through the command executor, or, when there is no executor, by slicing
 * data the manager kept in history. Sorting and filtering never change an instance:
 * sortAndFilterBy builds a new expression, records it in the manager's history and returns a new
 * retriever sharing the same provider, executor and frame info. loadInChunks walks chunk indices
 * from the one holding offset, trims the edge chunks to the requested window and hands each piece
 * to onLoaded. chunkSize is mutable, so halving it after a rate error changes every index computed
 * afterwards.
 */
package com.intellij.scientific.tables

import com.intellij.internal.statistic.utils.getPluginInfo
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsSafe
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableDataProvider
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DisposableDSPanelInfo
import com.intellij.scientific.tables.api.FilterExpression
import com.intellij.scientific.tables.fus.DSTableDataProviderLogger
import com.intellij.util.concurrency.EdtScheduler
import javax.swing.RowSorter
import kotlin.math.min
import kotlin.time.Duration.Companion.seconds

class DSTableDataRetrieverFromDataSourceImpl(
  override val dataId: DataId,
  override val dataManager: DSTableDataManager,
  override val currentTableExpression: String,
  override val tableDataProvider: DSTableDataProvider,
  override val tableCommandExecutor: DSTableCommandExecutor?,
  override val dataFrameInfo: DSDataFrameInfo,
  override val panelInfo: DisposableDSPanelInfo,
  override val isDynamicTable: Boolean,
  override val initialTableExpression: String = currentTableExpression,
  private var disposableParent: Disposable? = null,
  override val sortKeys: List<RowSorter.SortKey> = emptyList(),
  override val filters: FilterExpression? = null,
  val format: String? = null,
) : DSTableDataRetrieverFromDataSource {

  override val nColumns: Int = dataFrameInfo.columnNames.size
  override val nRows: Int = dataFrameInfo.rows

  override val indexColumnWidth: Int = dataFrameInfo.indexColumnWidth

  /**
   * The setter stores the raw value and the getter recomputes the size on every read, capping rows
   * so that rows times columns stays within the element limit; with 4 columns the cap is 25000
   * rows, so -1 with 1000 rows gives 1000, 0 gives 25 and 50000 gives 25000.
   */
  override var chunkSize: Int = DEFAULT_LOAD_CHUNK_SIZE
    get() {
      val adjustedChunkSizeForRows = if (nColumns == 0) 1 else MAX_ELEMENTS_COUNT_PER_ONE_CHUNK / nColumns
      return when (field) {
        // -1: all rows at once, limited by the per-chunk element cap
        -1 -> {
          min(adjustedChunkSizeForRows, nRows).coerceAtLeast(1)
        }
        // 0: default chunk size
        0 -> {
          DEFAULT_LOAD_CHUNK_SIZE
        }
        else -> {
          min(adjustedChunkSizeForRows, field).coerceAtLeast(1)
        }
      }
    }

  override val hierarchyRoot: ColumnTreeNode? = dataFrameInfo.hierarchyRoot
  /**
   * Ceiling division: 60 rows in chunks of 25 gives 2 + 1 = 3; zero rows gives zero chunks, so
   * loadInChunks only sends its final call.
   */
  private val nChunks: Int
    get() = nRows / chunkSize + (if (nRows % chunkSize != 0) 1 else 0)

  /**
   * Used only for the sorting command, with fully qualified leaf names when there is a hierarchy;
   * getColumnName still reads the flat names.
   */
  private val columnNames = hierarchyRoot?.getLeafsFullyQualifiedNames() ?: dataFrameInfo.columnNames.toMutableList()

  @NlsSafe
  override fun getColumnName(index: Int): String = dataFrameInfo.columnNames[index]

  override fun getColumnDataType(index: Int): String? = dataFrameInfo.columnTypes[index]

  /**
   * Succeeds only when the history data covers the whole chunk, whose end is clamped to nRows.
   */
  private fun tryToLoadDataFromHistory(chunkIndex: Int, callback: (DSTableRawData) -> Unit): Boolean {
    dataManager.tryToLoadDataFromHistory(dataId)?.let { tableData ->
      val start = chunkStartIdx(chunkIndex)
      val end = chunkEndIdx(chunkIndex)
      if (isChunkInsideHistoryData(end, tableData)) {
        callback(getChunkFromHistoryData(start, end, tableData))
        return true
      }
    }
    return false
  }

  private fun isChunkInsideHistoryData(end: Int, tableData: DSTableRawData): Boolean {
    // The first column's length stands for all columns.
    return tableData.cols != null && tableData.cols.isNotEmpty() && end <= tableData.cols[0].size
  }

  private fun getChunkFromHistoryData(start: Int, end: Int, tableData: DSTableRawData): DSTableRawData {
    val chunkCols = ArrayList<List<Any?>>()
    tableData.cols?.forEach {
      // subList returns views backed by the history lists, not copies.
      chunkCols.add(it.subList(start, end))
    }
    return DSTableRawData(tableData.id, chunkCols)
  }

  override fun sortAndFilterBy(sortKeys: List<RowSorter.SortKey>,
                               filters: FilterExpression?): DSTableDataRetrieverFromDataSource {
    // Without an executor no expression can be re-run, so sorting and filtering are ignored and
    // the same instance is returned.
    if (tableCommandExecutor == null) {
      return this
    }
    // Usage is logged only for a change against this instance's own sort and filter state.
    if (sortKeys != this.sortKeys) {
      DSTableDataProviderLogger.tableDataSorted(
        tableDataProvider.type,
        getPluginInfo(javaClass),
        tableCommandExecutor.getDataAccessorClass(),
        dataFrameInfo.rows,
        dataFrameInfo.columnNames.size
      )
    }
    if (filters != this.filters) {
      DSTableDataProviderLogger.tableDataFiltered(
        tableDataProvider.type,
        getPluginInfo(javaClass),
        tableCommandExecutor.getDataAccessorClass(),
        dataFrameInfo.rows,
        dataFrameInfo.columnNames.size
      )
    }
    // Built from initialTableExpression rather than currentTableExpression, so each new sort and
    // filter replaces the previous ones instead of stacking on them.
    val newTableVariableExpression = getTableVariableExpression(sortKeys, filters)
    dataManager.addToHistory(dataId, newTableVariableExpression)

    val newDataFrame = DSTableDataRetrieverFromDataSourceImpl(dataId,
                                                 dataManager,
                                                 newTableVariableExpression,
                                                 tableDataProvider,
                                                 tableCommandExecutor,
                                                 dataFrameInfo,
                                                 panelInfo,
                                                 isDynamicTable,
                                                 initialTableExpression,
                                                 sortKeys = sortKeys,
                                                 filters = filters,
                                                 format = format
    )
    // The new instance is tied to the same parent so it is disposed along with it.
    disposableParent?.let { newDataFrame.registerDisposable(it) }
    return newDataFrame
  }

  private fun getTableVariableExpression(sortKeys: List<RowSorter.SortKey>,
                                         filters: FilterExpression?): String {
    // The filter is applied first and the sort is wrapped around the filtered expression.
    var newTableExpression = tableDataProvider.getFilteringCommand(
      initialTableExpression,
      filters,
      dataFrameInfo.columnNames.size
    )
    newTableExpression = tableDataProvider.getSortingCommand(
      newTableExpression,
      sortKeys,
      columnNames,
      indexColumnWidth
    )
    return newTableExpression
  }

  override fun loadInChunks(
    indicator: ProgressIndicator?,
    offset: Int,
    limit: Int,
    onErrorCallback: (() -> Unit)?,
    onLoaded: (DSTableRawData?, Boolean) -> Unit,
  ) {
    indicator?.isIndeterminate = false
    // With offset 60 and chunk size 25, loading starts at chunk 2, which covers rows 50 to 74.
    var chunkIndex = offset / chunkSize
    while (chunkIndex < nChunks) {
      if (indicator?.isCanceled == true) {
        return
      }
      // With offset 60 and limit 30 the window ends at 90, so a chunk starting at 100 stops the
      // loop.
      if (chunkStartIdx(chunkIndex) >= offset + limit) {
        // Okay we just stop loading
        onLoaded(null, false)
        return
      }
      val first = chunkIndex == offset / chunkSize
      // Chunk 3 ends at 100, which is past 90, so it is last; a chunk ending exactly at the window
      // end is not marked last and needs no trimming.
      val last = (chunkIndex + 1) * chunkSize > offset + limit
      if (tableCommandExecutor != null) {
          val start = chunkStartIdx(chunkIndex)
          val end = chunkEndIdx(chunkIndex)
          val dataFrameData = try {
            tableDataProvider.loadDynamicTableData(
              tableCommandExecutor,
              dataId,
              currentTableExpression,
              format,
              start,
              end
            )
          } catch (e: DSTableDataException) {
            // A rate-exceeded error halves the chunk size and restarts the whole load from the
            // original offset; once the size would drop to 0, it falls through to the error path.
            if (e is DSTableRateExceededException) {
              val reducedChunkSize = chunkSize / 2
              if (reducedChunkSize > 0) {
                chunkSize = reducedChunkSize
                loadInChunks(indicator, offset, limit, onErrorCallback, onLoaded)
                return
              }
            }
            // On failure the caller is told first, then the manager falls back to an earlier valid
            // table, the user is notified and the executor is signalled on the EDT.
            onErrorCallback?.invoke()
            dataManager.fallbackToPreviousValidTable(dataId, tableCommandExecutor, tableDataProvider, panelInfo)
            showNotificationAboutLoadingDataFailed(e.message ?: "")
            ApplicationManager.getApplication().invokeLater {
              tableCommandExecutor.notifyAsyncOutputLoaded()
            }
            return
          }
          // Only a load that reaches chunk 0, which means an offset below chunkSize, signals the
          // executor.
          if (chunkIndex == 0) {
            ApplicationManager.getApplication().invokeLater {
              tableCommandExecutor.notifyAsyncOutputLoaded()
            }
          }
          onLoaded(trimRows(first, last, dataFrameData, offset, limit), false)
          // Measured before the increment, so the last reported fraction is (nChunks - 1) /
          // nChunks.
          indicator?.fraction = (chunkIndex.toDouble() / nChunks)
      }
      else {
        // The history path delivers at most one chunk and then leaves the loop, so the closing
        // onLoaded(null, true) runs even when nothing was found.
        val loaded = tryToLoadDataFromHistory(chunkIndex) { dataFrameData ->
          onLoaded(trimRows(first, last, dataFrameData, offset, limit), false)
        }
        if (!loaded) {
          showNotificationAboutLoadingDataFailed(DSTableBundle.message("ds.table.load.error.message"))
        }
        break
      }
      chunkIndex++
    }
    onLoaded(null, true)
  }

  private fun chunkEndIdx(chunkIndex: Int): Int {
    return min((chunkIndex + 1) * chunkSize, nRows)
  }

  private fun chunkStartIdx(chunkIndex: Int): Int = chunkIndex * chunkSize

  /**
   * The take runs before the drop so its count is measured from the chunk start. With offset 55,
   * limit 10 and chunk 50..74, take 65 % 25 = 15 keeps rows 50..64, then drop 5 leaves 55..64.
   */
  private fun trimRows(isFirstChunk: Boolean, isLastChunk: Boolean, data: DSTableRawData?, offset: Int, limit: Int): DSTableRawData? {
    var res = data
    if (isLastChunk) {
      res = res?.takeRows((offset + limit) % chunkSize)
    }
    if (isFirstChunk) {
      res = res?.dropRows(offset % chunkSize)
    }
    return res
  }

  override val dimensionText: String? get() = dataFrameInfo.dim

  override val tableType: DSTableDataType? get() = dataFrameInfo.tableType

  /**
   * Has nothing to release; it exists so the instance can be registered with Disposer.
   */
  override fun dispose() {
  }

  override fun registerDisposable(parent: Disposable) {
    this.disposableParent = parent
    Disposer.register(parent, this)
  }

  private fun showNotificationAboutLoadingDataFailed(exceptionMessage: String) {
    // The notification is built and shown on the EDT, and its balloon is hidden after 30 seconds.
    ApplicationManager.getApplication().invokeLater {
      val notification = NotificationGroupManager.getInstance().getNotificationGroup("DSTableLoadingError")
        .createNotification(DSTableBundle.message("ds.table.load.error.title"), exceptionMessage, NotificationType.INFORMATION)
      notification.notify(dataManager.project)
      EdtScheduler.getInstance().schedule(30.seconds) {
        notification.hideBalloon()
      }
    }
  }
}
