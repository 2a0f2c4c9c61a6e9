/*
 * Describes one table drawn from a data source: its id, the initial and current expressions, its
 * row and column counts, and its column metadata and hierarchy. It also holds the active sort keys
 * and filters, along with the provider, executor and manager used to fetch rows in chunks.
 * sortAndFilterBy returns a retriever for a new sort and filter state. isFiltersSupported switches
 * filtering off by default for three table types.
 */
package com.intellij.scientific.tables.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.NlsContexts
import com.intellij.scientific.tables.ColumnTreeNode
import com.intellij.scientific.tables.DSTableDataManager
import com.intellij.scientific.tables.DSTableRawData
import com.intellij.scientific.tables.DataId
import javax.swing.RowSorter

interface DSTableDataRetrieverFromDataSource: Disposable {
    val dataId: DataId
    /**
     * The only var property here, so the chunk size used by loadInChunks can be changed after
     * creation.
     */
    var chunkSize: Int
    val initialTableExpression: String
    val currentTableExpression: String
    val nColumns: Int
    val nRows: Int
    val indexColumnWidth: Int
    val dataFrameInfo: DSDataFrameInfo
    val filters: FilterExpression?
    val sortKeys: List<RowSorter.SortKey>
    val panelInfo: DisposableDSPanelInfo
    val isDynamicTable: Boolean
    @NlsContexts.ColumnName
    fun getColumnName(index: Int): String
    fun getColumnDataType(index: Int): String?

    fun sortAndFilterBy(sortKeys: List<RowSorter.SortKey>, filters: FilterExpression?): DSTableDataRetrieverFromDataSource
    val hierarchyRoot: ColumnTreeNode?

    val tableDataProvider: DSTableDataProvider
    val tableCommandExecutor: DSTableCommandExecutor?
    val tableType: DSTableDataType?
    val dataManager: DSTableDataManager
    /**
     * Loads rows for the given offset and limit and hands each result to onLoaded with a Boolean
     * flag; the data may be null, and onErrorCallback is optional.
     */
    fun loadInChunks(
        indicator: ProgressIndicator?, offset: Int, limit: Int,
        onErrorCallback: (() -> Unit)?,
        onLoaded: (DSTableRawData?, Boolean) -> Unit
    )
    val dimensionText: String?

    fun isFiltersSupported(): Boolean = tableType !in listOf(DSTableDataType.KOTLIN_DATAFRAME, DSTableDataType.EXTERNAL,
                                                              DSTableDataType.SPARSE_TENSOR)

    /**
     * Empty by default; an implementation can override it to tie its lifetime to parent.
     */
    fun registerDisposable(parent: Disposable) {}

    /**
     * Empty so that implementations without resources to release need not override dispose.
     */
    override fun dispose() {}
}
