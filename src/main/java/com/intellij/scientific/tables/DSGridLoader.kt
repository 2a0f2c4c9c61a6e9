/*
 * Loads rows from a DSTableDataRetrieverFromDataSource into a paged data grid and builds the
 * grid's columns. Each load first syncs the grid's applied sorting and filters with the retriever,
 * which may replace it with a sorted and filtered one. It then logs to history and runs a
 * background task that pulls rows in chunks. Each chunk is passed to the UI thread, turned into
 * GridRows and appended, and columns are built on the way when needed. When the column-limit
 * setting is on, wide chunks are cut to the limit plus a trailing "..." column. Column types come
 * from the data frame type name when there is one, otherwise from the cell contents.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.DocumentDataHookUp
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataHookUpBase
import com.intellij.database.datagrid.GridLoaderBase
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.HierarchicalColumnsDataGridModel
import com.intellij.database.datagrid.ModelIndex
import com.intellij.database.datagrid.MultiPageModel
import com.intellij.database.datagrid.RowSortOrder
import com.intellij.database.dbimport.CsvImportUtil
import com.intellij.database.dbimport.TypeMerger
import com.intellij.database.run.ui.grid.GridModelUpdater
import com.intellij.database.run.ui.grid.HierarchicalGridStorageAndModelUpdater
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.registry.Registry
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.TableStatisticsData
import com.intellij.scientific.tables.panel.DSTableWithStatistics
import com.intellij.scientific.tables.settings.DSTablesSettingsState
import com.intellij.util.containers.ContainerUtil
import java.sql.Types
import java.util.Locale
import javax.swing.RowSorter
import javax.swing.SortOrder
import kotlin.math.max
import kotlin.math.min

open class DSGridLoader(
  hookUp: GridDataHookUpBase<GridRow, GridColumn>,
  pageModel: MultiPageModel<GridRow, GridColumn>,
  modelUpdater: GridModelUpdater,
  private var tableDataRetriever: DSTableDataRetrieverFromDataSource? = null
) : GridLoaderBase<GridRow, GridColumn>(hookUp, pageModel, modelUpdater) {
  /**
   * This is read from settings on each access, so a changed limit takes effect on the next chunk
   * without a new loader.
   */
  private val maxColumnsCountVisible: Int get() = DSTablesSettingsState.getInstance().maxColumnCountToRender

  /**
   * Assigning null is ignored, and the previous retriever and page model stay as they were. A
   * non-dynamic table gets a page size equal to its row count, so one page holds every row. The
   * total row count is updated in both cases.
   */
  var tableDataRetrieverFromDataSource: DSTableDataRetrieverFromDataSource?
    get() = tableDataRetriever
    set(newTableDataRetriever) {
      tableDataRetriever = newTableDataRetriever ?: return
      if (!newTableDataRetriever.isDynamicTable) {
        pageModel.pageSize = newTableDataRetriever.nRows
      }
      pageModel.setTotalRowCount(newTableDataRetriever.nRows, true)
    }

  override fun load(source: GridRequestSource, offset: Int) {
    internalLoad(source, offset)
  }

  /**
   * Sorting and filtering must be applied before the retriever is read, because that step may
   * replace tableDataRetriever. The local copy then pins one instance for the whole background
   * task.
   */
  private fun internalLoad(source: GridRequestSource, offset: Int, shouldSetColumns: Boolean = false) {
    applySortingAndFiltering()
    val currentTableDataRetriever = tableDataRetriever ?: return
    logToHistoryNewTableOpened(currentTableDataRetriever)
    // The registry value defaults to the page size, so a chunk never exceeds a page. For example,
    // page size 500 and a registry value of 100 give chunks of 100 rows.
    val defaultChunkSize = Registry.intValue("ds.table.loading.max.chunk.size", pageModel.pageSize)
    currentTableDataRetriever.chunkSize = min(pageModel.pageSize, defaultChunkSize)
    hookUp.dataModel.isUpdatingNow
    val positiveOffset = getPositiveOffset(offset).toInt()
    val totalRowsNumberToLoad = getCount(positiveOffset).toInt()
    // This counts the rows appended so far. It gives each chunk its first row index and is what
    // afterLastRowAdded receives on completion or cancel.
    var rowsLoaded = 0
    ProgressManager.getInstance().run(object : Task.Backgroundable(
      hookUp.project, DSTableBundle.message("ds.table.loading.remaining.values")) {
      override fun run(indicator: ProgressIndicator) {
        loadingStarted(positiveOffset)
        // The first lambda resets ordering and restores filters from history. The second lambda
        // gets each chunk, and a null chunk is handled as the end of loading.
        currentTableDataRetriever.loadInChunks(indicator, positiveOffset, totalRowsNumberToLoad, {
          restoreSortingAndFiltersFromHistory()
        }) { tableValuesPartial, loadedRows ->
          ApplicationManager.getApplication().invokeLater {
            if (tableValuesPartial != null) {
              // For example, a load at offset 100 that has already appended two chunks of 50 rows
              // puts this chunk at row 200.
              val newOffset = positiveOffset + rowsLoaded
              val isNeededToBeTrimmed = shouldTrimColumns(tableValuesPartial)
              val rows = if (isNeededToBeTrimmed)
                createTrimmedRows(tableValuesPartial, newOffset, maxColumnsCountVisible)
              else createRows(tableValuesPartial, newOffset)
              // Columns are built from the first non-null chunk, again when a reload asks for them,
              // and when the grid's columns are not as many as these rows' (the column limit changed
              // since they were built). Otherwise chunks only append rows.
              val columnCount = if (isNeededToBeTrimmed) maxColumnsCountVisible + 1 else currentTableDataRetriever.nColumns
              if (hookUp.dataModel.columnCount == 0 || (shouldSetColumns && rowsLoaded == 0) || hookUp.dataModel.columnCount != columnCount) {
                val columns = if (isNeededToBeTrimmed)
                  createTrimmedColumns(currentTableDataRetriever, rows, maxColumnsCountVisible)
                else createColumns(currentTableDataRetriever, rows, currentTableDataRetriever.nColumns)
                setColumns(currentTableDataRetriever, positiveOffset, columns)
              }
              rowsLoaded += addRows(rows, rowsLoaded)
            }
            else {
              // When no chunk had data, columns still come from the retriever's metadata with an
              // empty row list, so an empty table shows its headers.
              if (hookUp.dataModel.columnCount == 0) {
                val columns = createColumns(currentTableDataRetriever, emptyList(), currentTableDataRetriever.nColumns)
                setColumns(currentTableDataRetriever, positiveOffset, columns)
              }
              afterLastRowAdded(rowsLoaded, source)
            }
          }
        }
      }

      // A cancelled load is closed with the rows received so far, and an info notification is
      // shown.
      override fun onCancel() {
        afterLastRowAdded(rowsLoaded, source)
        NotificationGroupManager.getInstance().getNotificationGroup("DSTableLoadingError")
          .createNotification(DSTableBundle.message("ds.table.loading.cancelled"), MessageType.INFO)
          .setDisplayId("loading.cancelled")
          .notify(hookUp.project)
      }
    })
  }

  /**
   * This clears the sorting model's ordering and sets the hook-up's filters to those stored in
   * history. It needs hookUp to be a DSDataHookUp, and the cast throws otherwise.
   */
  private fun restoreSortingAndFiltersFromHistory() {
    hookUp.sortingModel?.ordering = ContainerUtil.emptyList()
    with(hookUp as DSDataHookUp) {
      val filterFromHistory = getFilteringFromHistory()
      dsFilteringModel.setFilters(filterFromHistory)
    }
  }

  private fun logToHistoryNewTableOpened(tableDataRetriever: DSTableDataRetrieverFromDataSource) {
    val dataManager = tableDataRetriever.dataManager
    dataManager.logDynamicTableToHistory(tableDataRetriever)
    (hookUp as DSDataHookUp).logToHistoryFiltering(tableDataRetriever.filters)
  }

  /**
   * The current retriever is kept when both its sort keys and its filters equal the applied ones.
   * Otherwise it is swapped for the result of sortAndFilterBy, so later loads read through it.
   * Without a retriever this does nothing.
   */
  private fun applySortingAndFiltering() {
    val currentTableDataRetriever = tableDataRetriever ?: return
    val appliedSorting = getAppliedSorting()
    val appliedFilters = (hookUp as DSDataHookUp).dsFilteringModel.getAppliedFilters()
    if (appliedSorting == currentTableDataRetriever.sortKeys && appliedFilters == currentTableDataRetriever.filters) return
    tableDataRetriever = currentTableDataRetriever.sortAndFilterBy(appliedSorting, appliedFilters)
  }

  /**
   * Pending ordering is applied first. Each applied entry is then mapped to a Swing SortKey on the
   * column's model index, and orders other than ASC or DESC are dropped. Without a sorting model
   * the result is empty.
   */
  private fun getAppliedSorting(): List<RowSorter.SortKey> {
    hookUp.sortingModel?.apply()
    return hookUp.sortingModel?.appliedOrdering?.mapNotNull {
      when (it.order) {
        RowSortOrder.Type.ASC -> {
          RowSorter.SortKey(
            (it.column as ModelIndex<*>).asInteger(),
            SortOrder.ASCENDING)
        }
        RowSortOrder.Type.DESC -> {
          RowSorter.SortKey(
            (it.column as ModelIndex<*>).asInteger(),
            SortOrder.DESCENDING)
        }
        else -> null
      }
    } ?: emptyList()
  }

  /**
   * This reloads from the current page with shouldSetColumns set, which forces columns to be
   * rebuilt on the first chunk. pageStart is one past the zero-based offset (see setColumns), so
   * pageStart 1 gives offset 0, and max keeps 0 when pageStart is 0.
   */
  fun loadAndSetColumns(source: GridRequestSource) {
    val offset = max(0, pageModel.pageStart - 1)
    internalLoad(source, offset, true)
  }

  /**
   * This sets an empty page range at the offset, with the start one past the end (offset 0 gives
   * start 1 and end 0), before rows are added. A hierarchical updater also gets the retriever's
   * hierarchy root, which is cast to ColumnNamesHierarchyNode.
   */
  fun setColumns(tableDataRetriever: DSTableDataRetrieverFromDataSource, offset: Int, columns: List<GridColumn>) {
    pageModel.pageStart = offset + 1
    pageModel.pageEnd = offset
    if (modelUpdater is HierarchicalGridStorageAndModelUpdater) {
      (modelUpdater as HierarchicalGridStorageAndModelUpdater).setColumns(columns, tableDataRetriever.hierarchyRoot as HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode)
      return
    }
    modelUpdater.setColumns(columns)
  }

  private fun shouldTrimColumns(data: DSTableRawData): Boolean {
    //If setting to limit rendered columns count is off, then no need to trim data
    if (!DSTablesSettingsState.getInstance().limitRenderedColumnsCount) return false

    // When cols is null this counts as 0, so no trimming happens.
    return (data.cols?.size ?: 0) > maxColumnsCountVisible
  }

  companion object {
    /**
     * The columns are read in step, one value from each per row, and reading stops when any column
     * runs out, so the row count equals the shortest column's length. Row ids start at offset:
     * with offset 100 and 3 values per column, the ids are 100, 101 and 102. Null or empty cols
     * give no rows.
     */
    fun createRows(data: DSTableRawData, offset: Int): List<GridRow> {
      val iterators = data.cols?.map { it.iterator() }
      if (iterators.isNullOrEmpty()) return emptyList()
      val rows = mutableListOf<GridRow>()
      while (iterators.all { it.hasNext() }) {
        val row = DataConsumer.Row.create(offset + rows.size, Array(iterators.size) { iterators[it].next() })
        rows.add(row)
      }
      return rows
    }

    private fun createTrimmedRows(data: DSTableRawData, offset: Int, maxColumnCount: Int): List<GridRow> {
      val trimmedData = trimTableData(data, maxColumnCount)
      return createRows(trimmedData, offset)
    }

    /**
     * This keeps the first maxColumnCount columns and appends a column of "..." strings, one per
     * row, so 80 columns with a limit of 50 become 51. Null or empty input is returned unchanged.
     */
    private fun trimTableData(data: DSTableRawData, maxColumnCount: Int): DSTableRawData {
      val cols = data.cols?.take(maxColumnCount)
      if (cols.isNullOrEmpty()) return data

      val rowsDataWithEllipsis = createRowsDataWithEllipsis(cols)
      return DSTableRawData(data.id, cols + listOf(rowsDataWithEllipsis))
    }

    /**
     * The length is taken from the first kept column.
     */
    private fun createRowsDataWithEllipsis(trimmedColumns: List<List<Any?>>?): MutableList<String> {
      val numberOfRows = trimmedColumns?.get(0)?.size ?: 0
      return MutableList(numberOfRows) { "..." }
    }

    /**
     * This builds one column for each index below columnsNumber, with the name and type from the
     * retriever. Rows are only used to infer a type when the retriever returns none.
     */
    fun createColumns(
      tableDataRetriever: DSTableDataRetrieverFromDataSource,
      rows: List<GridRow>,
      columnsNumber: Int,
    ): List<GridColumn> {
      val isStatisticsHeadersSupported = DSTableWithStatistics.isStatisticsHeadersSupported(tableDataRetriever)
      return (0 until columnsNumber).map { columnIndex ->
        val dataType = tableDataRetriever.getColumnDataType(columnIndex)
        val name = tableDataRetriever.getColumnName(columnIndex)
        createGridColumnForDSTable(name, dataType, rows, columnIndex, tableDataRetriever.indexColumnWidth,
                                   tableDataRetriever.dataFrameInfo.dataStatistics, isStatisticsHeadersSupported)
      }
    }

    /**
     * A given dataType is mapped to an SQL type, and the type name is kept as it is. Without one,
     * the type and its name come from a merger inferred from the cells. The boolean passed after
     * columnIndex is true only below indexColumnWidth, so a width of 1 flags only column 0.
     */
    private fun createGridColumnForDSTable(name: String,
                                           dataType: String?,
                                           rows: List<GridRow>,
                                           columnIndex: Int,
                                           indexColumnWidth: Int,
                                           description: TableStatisticsData?,
                                           isStatisticsHeadersSupported: Boolean = false): DSGridColumn {
      val pair = dataType?.let {
        getTypeFromDataFrameTypeName(it) to it
      } ?: run {
        val merger = determineColumnType(rows, columnIndex)
        DocumentDataHookUp.DataMarkup.getType(merger) to merger.name
      }
      val type = pair.first
      val typeName = pair.second
      val isDataTypeFromDF = dataType != null
      return DSGridColumn(name, type, typeName, isDataTypeFromDF, columnIndex,
                          columnIndex < indexColumnWidth,
                          isStatisticsHeadersSupported, description)
    }

    /**
     * Columns are built from DSDataFrameInfo in the same way. A missing type entry falls back to
     * inference, and the statistics-header flag stays false.
     */
    fun createGridColumnsFromDSInfo(dsInfo: DSDataFrameInfo, rows: List<GridRow>): List<GridColumn> = dsInfo.columnNames.mapIndexed { columnIndex, name ->
      val dataType = dsInfo.columnTypes.getOrNull(columnIndex)
      createGridColumnForDSTable(name, dataType, rows, columnIndex, dsInfo.indexColumnWidth, dsInfo.dataStatistics)
    }

    /**
     * The ellipsis column gets index maxColumnCount, which is where trimmed rows hold their "..."
     * cell.
     */
    private fun createTrimmedColumns(
      tableDataRetriever: DSTableDataRetrieverFromDataSource,
      rows: List<GridRow>,
      maxColumnCount: Int,
    ): List<GridColumn> {
      val columnsWithData = createColumns(tableDataRetriever = tableDataRetriever, rows = rows, columnsNumber = maxColumnCount)
      val columnWithEllipsis = createDSGridColumnWithEllipsis(maxColumnCount)
      return columnsWithData + columnWithEllipsis
    }

    private fun createDSGridColumnWithEllipsis(maxColumnCount: Int): DSGridColumn {
      return DSGridColumn("...", Types.VARCHAR, "object", false, maxColumnCount,
                          false, false, null)
    }

    /**
     * Matching ignores case, so "Int64" gives BIGINT. Both float widths map to DOUBLE, and any
     * unlisted name maps to OTHER.
     */
    private fun getTypeFromDataFrameTypeName(typeName: String): Int {
      return when (typeName.lowercase(Locale.ENGLISH)) {
        "object" -> Types.VARCHAR
        "float32" -> Types.DOUBLE
        "float64" -> Types.DOUBLE
        "bool" -> Types.BOOLEAN
        "boolean" -> Types.BOOLEAN
        "int32" -> Types.BIGINT
        "int64" -> Types.BIGINT
        else -> Types.OTHER
      }
    }

    /**
     * Non-string cells and "..." placeholders are passed as null, so they do not affect the chosen
     * merger.
     */
    private fun determineColumnType(rows: List<GridRow>, columnIndex: Int): TypeMerger {
      // Only the first 200 values are inspected to guess the column type
      val values = rows.map { (it.getValue(columnIndex) as? String)?.takeIf { s -> s != "..." } }.take(200)
      return CsvImportUtil.getPreferredTypeMergerBasedOnContent(values, DocumentDataHookUp.DataMarkup.STRING_MERGER,
                                                                DocumentDataHookUp.DataMarkup.INTEGER_MERGER,
                                                                DocumentDataHookUp.DataMarkup.BIG_INTEGER_MERGER,
                                                                DocumentDataHookUp.DataMarkup.DOUBLE_MERGER)
    }
  }
}
