/*
 * Reports table-related usage events to the platform's feature usage statistics log, all under one
 * event group. Each public method logs one registered vararg event, pairing the plugin info, table
 * type, data accessor class and the counts or duration it receives with the matching field. The
 * group, fields and events are private properties declared after the methods. Kotlin initializes
 * them in text order when the object is first used, so the group and the fields exist before the
 * events register against them.
 */
package com.intellij.scientific.tables.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.internal.statistic.utils.PluginInfo
import com.intellij.scientific.tables.api.DSTableDataType

/**
 * As a counter collector it logs each event when it happens rather than gathering a snapshot of
 * state.
 */
internal object DSTableDataProviderLogger : CounterUsagesCollector() {

  /**
   * The platform reads the group from here; it is the same GROUP instance that every event below
   * is registered on.
   */
  override fun getGroup(): EventLogGroup = GROUP

  /**
   * Records the row and column counts known once table info is loaded, with the time taken; a null
   * accessor class is passed through as it is.
   */
  fun tableInfoLoaded(tableType: DSTableDataType, pluginInfo: PluginInfo, dataAccessorClass: Class<*>?,
                      tableRows: Int, tableColumns: Int, duration: Long) {
    TABLE_INFO_LOADED_EVENT.log(EventFields.PluginInfo.with(pluginInfo),
                                TABLE_TYPE_FIELD.with(tableType),
                                DATA_ACCESSOR_FIELD.with(dataAccessorClass),
                                ROWS_COUNT_FIELD.with(tableRows),
                                COLS_COUNT_FIELD.with(tableColumns),
                                DURATION_FIELD.with(duration))
  }

  /**
   * Unlike the info event, this one reports only how many rows were loaded, with no column count.
   */
  fun tableDataLoaded(tableType: DSTableDataType, pluginInfo: PluginInfo, dataAccessorClass: Class<*>?,
                      loadedRows: Int, duration: Long) {
    TABLE_DATA_LOADED_EVENT.log(EventFields.PluginInfo.with(pluginInfo),
                                TABLE_TYPE_FIELD.with(tableType),
                                DATA_ACCESSOR_FIELD.with(dataAccessorClass),
                                LOADED_ROWS_COUNT_FIELD.with(loadedRows),
                                DURATION_FIELD.with(duration))
  }

  /**
   * Sorting and filtering events carry the table size but no duration.
   */
  fun tableDataSorted(tableType: DSTableDataType, pluginInfo: PluginInfo, dataAccessorClass: Class<*>?,
                      tableRows: Int, tableColumns: Int) {
    TABLE_DATA_SORTED_EVENT.log(EventFields.PluginInfo.with(pluginInfo),
                                TABLE_TYPE_FIELD.with(tableType),
                                DATA_ACCESSOR_FIELD.with(dataAccessorClass),
                                ROWS_COUNT_FIELD.with(tableRows),
                                COLS_COUNT_FIELD.with(tableColumns))
  }

  fun tableDataFiltered(tableType: DSTableDataType, pluginInfo: PluginInfo, dataAccessorClass: Class<*>?,
                        tableRows: Int, tableColumns: Int) {
    TABLE_DATA_FILTERED_EVENT.log(EventFields.PluginInfo.with(pluginInfo),
                                  TABLE_TYPE_FIELD.with(tableType),
                                  DATA_ACCESSOR_FIELD.with(dataAccessorClass),
                                  ROWS_COUNT_FIELD.with(tableRows),
                                  COLS_COUNT_FIELD.with(tableColumns))
  }

  /**
   * A null table type is logged as GENERIC_TABLE, so a caller without a known type still produces
   * an event; the visualization variant below falls back the same way.
   */
  fun tableStatisticsHeaderStatisticsDataComputed(tableType: DSTableDataType?, pluginInfo: PluginInfo, dataAccessorClass: Class<*>?,
                                                  tableRows: Int, tableColumns: Int, duration: Long) {
    STATISTICS_HEADER_STATISTICS_DATA_COMPUTED_EVENT.log(EventFields.PluginInfo.with(pluginInfo),
                                                         TABLE_TYPE_FIELD.with(tableType ?: DSTableDataType.GENERIC_TABLE),
                                                         DATA_ACCESSOR_FIELD.with(dataAccessorClass),
                                                         ROWS_COUNT_FIELD.with(tableRows),
                                                         COLS_COUNT_FIELD.with(tableColumns),
                                                         DURATION_FIELD.with(duration))
  }

  fun tableStatisticsHeaderVisualizationDataComputed(tableType: DSTableDataType?, pluginInfo: PluginInfo, dataAccessorClass: Class<*>?,
                                                     tableRows: Int, tableColumns: Int, duration: Long) {
    STATISTICS_HEADER_VISUALIZATION_DATA_COMPUTED_EVENT.log(EventFields.PluginInfo.with(pluginInfo),
                                                            TABLE_TYPE_FIELD.with(tableType ?: DSTableDataType.GENERIC_TABLE),
                                                            DATA_ACCESSOR_FIELD.with(dataAccessorClass),
                                                            ROWS_COUNT_FIELD.with(tableRows),
                                                            COLS_COUNT_FIELD.with(tableColumns),
                                                            DURATION_FIELD.with(duration))
  }

  /**
   * Group id and version number; all six events below are registered on this one instance.
   */
  private val GROUP = EventLogGroup("ds.tables", 12)

  /**
   * An enum field, so the logged value is one of the DSTableDataType constants.
   */
  private val TABLE_TYPE_FIELD = EventFields.Enum<DSTableDataType>("table_type")
  private val DATA_ACCESSOR_FIELD = EventFields.Class("data_accessor")
  /**
   * Counts go through rounded fields, so the log holds an approximation rather than the exact
   * number of rows, columns or loaded rows.
   */
  private val ROWS_COUNT_FIELD = EventFields.RoundedInt("table_rows_count")
  private val COLS_COUNT_FIELD = EventFields.RoundedInt("table_cols_count")
  private val LOADED_ROWS_COUNT_FIELD = EventFields.RoundedInt("loaded_rows_count")
  /**
   * The shared platform duration field in milliseconds, used by four of the six events: info
   * loaded, data loaded and both statistics header events.
   */
  private val DURATION_FIELD = EventFields.DurationMs

  /**
   * Each event's field list has to cover every field its logging method passes; here that is all
   * six fields.
   */
  private val TABLE_INFO_LOADED_EVENT = GROUP.registerVarargEvent("table.info.loaded", EventFields.PluginInfo, TABLE_TYPE_FIELD,
                                                                  DATA_ACCESSOR_FIELD, ROWS_COUNT_FIELD, COLS_COUNT_FIELD, DURATION_FIELD)

  /**
   * Uses LOADED_ROWS_COUNT_FIELD in place of the row and column counts, matching tableDataLoaded.
   */
  private val TABLE_DATA_LOADED_EVENT = GROUP.registerVarargEvent("table.data.loaded", EventFields.PluginInfo, TABLE_TYPE_FIELD,
                                                                  DATA_ACCESSOR_FIELD, LOADED_ROWS_COUNT_FIELD, DURATION_FIELD)

  private val TABLE_DATA_SORTED_EVENT = GROUP.registerVarargEvent("table.data.sorted", EventFields.PluginInfo, TABLE_TYPE_FIELD,
                                                                  DATA_ACCESSOR_FIELD, ROWS_COUNT_FIELD, COLS_COUNT_FIELD)

  private val TABLE_DATA_FILTERED_EVENT = GROUP.registerVarargEvent("table.data.filtered", EventFields.PluginInfo, TABLE_TYPE_FIELD,
                                                                    DATA_ACCESSOR_FIELD, ROWS_COUNT_FIELD, COLS_COUNT_FIELD)

  /**
   * A named eventId followed by positional fields. The field set matches the visualization event
   * exactly, and only the id differs.
   */
  private val STATISTICS_HEADER_STATISTICS_DATA_COMPUTED_EVENT = GROUP.registerVarargEvent(
    eventId = "statistics.header.statistics.data.computed",
    EventFields.PluginInfo,
    TABLE_TYPE_FIELD,
    DATA_ACCESSOR_FIELD,
    ROWS_COUNT_FIELD,
    COLS_COUNT_FIELD,
    DURATION_FIELD,
  )

  /**
   * Logged by tableStatisticsHeaderVisualizationDataComputed with the same six fields as the
   * statistics event above.
   */
  private val STATISTICS_HEADER_VISUALIZATION_DATA_COMPUTED_EVENT = GROUP.registerVarargEvent(
    eventId = "statistics.header.visualization.data.computed",
    EventFields.PluginInfo,
    TABLE_TYPE_FIELD,
    DATA_ACCESSOR_FIELD,
    ROWS_COUNT_FIELD,
    COLS_COUNT_FIELD,
    DURATION_FIELD,
  )
}
