/*
 * Turns a table into frame info and raw row data, and builds the sort and filter command code for
 * a table variable. The static parsers work on table text alone. The dynamic loaders run through a
 * DSTableCommandExecutor against the named variable and fetch the rows from start to end.
 */
package com.intellij.scientific.tables.api

import com.intellij.scientific.tables.DSTableDataException
import com.intellij.scientific.tables.DSTableRateExceededException
import com.intellij.scientific.tables.DSTableRawData
import com.intellij.scientific.tables.DataId
import javax.swing.RowSorter

interface DSTableDataProvider {
    val type: DSTableDataType

    fun parseStaticTableToFrameInfo(text: String) : DSDataFrameInfo

    fun parseStaticTableToTableData(dataId: DataId, table: String): DSTableRawData

    fun loadDynamicTableDataFrameInfo(
        commandExecutor: DSTableCommandExecutor,
        tableVariable: String,
        textTableOutput: String
    ): DSDataFrameInfo

    /**
     * Declared to throw DSTableDataException or DSTableRateExceededException, so callers of the
     * dynamic row load must handle both.
     */
    @Throws(DSTableDataException::class, DSTableRateExceededException::class)
    fun loadDynamicTableData(
        commandExecutor: DSTableCommandExecutor,
        dataId: DataId,
        tableVariable: String,
        format: String?,
        start: Int,
        end: Int
    ): DSTableRawData

    fun getSortingCommand(
        tableVariable: String,
        sortKeys: List<RowSorter.SortKey>,
        columns: List<String>,
        indexColumnWidth: Int
    ): String

    fun getFilteringCommand(
        tableVariable: String,
        filters: FilterExpression?,
        tableColumnsNumber: Int
    ): String

    fun isFallbackToStaticTableSupported(): Boolean

    /**
     * By default this returns every FilterComparisonType entry except IS_NAN and IS_NOT_NAN; an
     * implementation can override it to offer those two as well.
     */
    fun getSupportedFilterComparisonTypes(): List<FilterComparisonType> =
        FilterComparisonType.entries.toList().filter { it != FilterComparisonType.IS_NAN && it != FilterComparisonType.IS_NOT_NAN }
}
