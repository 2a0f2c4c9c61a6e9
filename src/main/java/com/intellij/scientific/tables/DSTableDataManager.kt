/*
 * Keeps per-project state for tables rendered from output, keyed by DataId: the original output
 * snapshot, a cached command holding the expression, its frame info and raw rows, and for dynamic
 * tables the current and previous expression. addNewTableData makes a new id, stores the snapshot,
 * then tries the dynamic path: it loads frame info through the executor, registers a session
 * listener and builds a retriever and panel. When that path fails or is not requested, it parses
 * the static text instead. Cache entries must exist before frame info or rows can be stored into
 * them, and a stopped session rebuilds the table from the snapshot on the EDT.
 */
package com.intellij.scientific.tables

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSSessionListener
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableDataProvider
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DSTableOutputData
import com.intellij.scientific.tables.api.DSTableText
import com.intellij.scientific.tables.api.DisposableDSPanelInfo
import com.intellij.scientific.tables.api.NestedTableDataProvider
import com.intellij.scientific.tables.api.TableDataProviderFactory
import com.intellij.scientific.tables.editor.DEFAULT_EDITOR_TAB_NAME
import com.intellij.scientific.tables.panel.DSTableContentManager
import com.intellij.util.concurrency.EdtScheduler
import java.lang.invoke.MethodHandles
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic
import kotlin.time.DurationUnit
import kotlin.time.toDuration

// todo need to set limit for keys
@Service(Service.Level.PROJECT)
class DSTableDataManager(val project: Project) {
  /**
   * Each entry is replaced with a new DSTableCommand rather than changed in place; frame info and
   * raw data start empty and are filled at most once each.
   */
  private var exprCommands = ConcurrentHashMap<DataId, DSTableCommand>()
  /**
   * Snapshot of the output as first received, kept so fallbackToStaticTable and
   * fallbackToPreviousValidTable can rebuild the table from it.
   */
  private val staticOutputData: MutableMap<DataId, DSTableOutputData> = mutableMapOf()
  /**
   * Current and previous table expression per id, written by logDynamicTableToHistory and read by
   * fallbackToPreviousValidTable.
   */
  private val dynamicTablesHistory = ConcurrentHashMap<DataId, DSHistoryForTableExpression>()

  /**
   * Adds, optionally loads static data, adds table panel
   */
  fun addNewTableData(project: Project,
                      tableCommandExecutor: DSTableCommandExecutor?,
                      data: DSTableOutputData,
                      panelInfo: DisposableDSPanelInfo,
                      isDynamicTable: Boolean,
                      format: String? = null): DataId {
    // A fresh id on every call, so re-adding the same data during fallback registers it under a
    // new id.
    val dataId = DataId()
    val provider = TableDataProviderFactory.getTableDataProvider(project, data.dataType, data.tableText)
    // Stored before either path runs so the snapshot is there even if dynamic loading fails.
    staticOutputData[dataId] = data
    if (isDynamicTable) {
      val dynamicTableShown = showDynamicTable(project, tableCommandExecutor, data, panelInfo, dataId, provider, format)
      // On a false result control falls through to the static path with the same id; its
      // placeholder entry then replaces the dynamic one.
      if (dynamicTableShown)
        return dataId
    }
    try {
      showStaticTable(project, data, panelInfo, dataId, provider)
    }
    catch (exc: Exception) {
      showErrorMessage(project, data.tableText.plainText, "exception.raised")
      LOG.error(exc)
    }
    catch (err: Error) {
      showErrorMessage(project, data.tableText.plainText, "exception.raised")
      throw err
    }

    return dataId
  }

  private fun showDynamicTable(project: Project,
                               tableCommandExecutor: DSTableCommandExecutor?,
                               data: DSTableOutputData,
                               panelInfo: DisposableDSPanelInfo,
                               dataId: DataId,
                               provider: DSTableDataProvider,
                               format: String?): Boolean {
    // Dynamic loading needs both a variable to evaluate and an executor; returning false sends
    // addNewTableData to the static path.
    if (data.varName == null || tableCommandExecutor == null) {
      LOG.error("Tried to load full table without variable name or without executor")
      return false
    }

    // Resets any cached frame info and rows, so getDataFrameInfo always loads fresh info here,
    // including when fallbackToPreviousValidTable reuses an existing id.
    addToHistoryWithEmptyData(dataId, data.varName)
    try {
      val dataFrameInfo = getDataFrameInfo(dataId, provider, tableCommandExecutor, data.varName, data.tableText.staticTableText)

      // A frame with no columns counts as a failure rather than an empty table.
      if (dataFrameInfo.columnNames.isEmpty()) return false

      // Registered before the panel is built; when the session stops, the table is rebuilt from
      // the snapshot.
      addFallbackSessionListener(dataId, tableCommandExecutor, provider, panelInfo)

      createTableDataRetrieverFromDataSourceAndUpdateOrCreateTable(project, dataId, data.varName, provider, tableCommandExecutor,
                                                                   dataFrameInfo, true, panelInfo, data.dataType, format)
      // With zero rows the executor is told on the EDT that async output has loaded.
      if (dataFrameInfo.rows == 0) {
        ApplicationManager.getApplication().invokeLater {
          tableCommandExecutor.notifyAsyncOutputLoaded()
        }
      }
    }
    catch (e: DSTableDataException) {
      LOG.warn("Exception while loading table data", e)
      // Falls back to the bundle text when the exception has no message.
      showErrorMessage(project, e.message ?: DSTableBundle.message("ds.DataManager.cannot.get.dataframe"), "table.data.exception.raised")
      ApplicationManager.getApplication().invokeLater {
        tableCommandExecutor.notifyAsyncOutputLoaded()
      }
      return false
    }
    catch (er: Error) {
      // Errors are logged and turned into a false result here, unlike addNewTableData, which
      // rethrows them.
      LOG.error(er)
      return false
    }
    return true
  }

  private fun showStaticTable(project: Project,
                              data: DSTableOutputData,
                              panelInfo: DisposableDSPanelInfo,
                              dataId: DataId,
                              provider: DSTableDataProvider) {
    val text = data.tableText.staticTableText
    // Does nothing when there is no static text or the provider cannot parse it; no panel is
    // created but the id stays registered.
    if (text.isEmpty()) return
    if (!provider.isFallbackToStaticTableSupported()) return
    // A single space is used as the expression, since a static table has no variable; it is also
    // the expression handed to the panel.
    val emptyExpr = " "
    addToHistoryWithEmptyData(dataId, emptyExpr)
    val dataFrameInfo = provider.parseStaticTableToFrameInfo(text)
    // Order matters: the placeholder entry must exist first, because both loaders only fill an
    // existing entry whose slot is still empty.
    loadFrameInfoToHistory(dataId, dataFrameInfo)
    loadDataToHistory(dataId, provider.parseStaticTableToTableData(dataId, text))
    createTableDataRetrieverFromDataSourceAndUpdateOrCreateTable(project, dataId, emptyExpr, provider, null,
                                                                 dataFrameInfo, false, panelInfo,
                                                                 data.dataType, null)
  }

  private fun createTableDataRetrieverFromDataSourceAndUpdateOrCreateTable(project: Project,
                                                                           dataId: DataId,
                                                                           tableVariableExpression: String,
                                                                           tableDataProvider: DSTableDataProvider,
                                                                           tableCommandExecutor: DSTableCommandExecutor?,
                                                                           dataFrameInfo: DSDataFrameInfo,
                                                                           isDynamicTable: Boolean,
                                                                           panelInfo: DisposableDSPanelInfo,
                                                                           dataType: DSTableDataType,
                                                                           format: String?) {
    // Nested providers get their own retriever; any other provider gets the default one, which
    // also receives the format.
    val tableDataRetriever: DSTableDataRetrieverFromDataSource = when (tableDataProvider) {
      is NestedTableDataProvider -> NestedTableDataRetrieverFromDataSource(dataId, this, tableVariableExpression, tableDataProvider,
                                                                           tableCommandExecutor, dataFrameInfo, panelInfo,
                                                                           isDynamicTable)
      else -> DSTableDataRetrieverFromDataSourceImpl(dataId, this, tableVariableExpression, tableDataProvider, tableCommandExecutor,
                                                     dataFrameInfo, panelInfo, isDynamicTable, format = format)
    }
    DSTableContentManager.updateOrCreateTableContent(project, tableVariableExpression, tableDataRetriever, panelInfo, dataType)
  }

  fun fallbackToStaticTable(dataId: DataId,
                            tableCommandExecutor: DSTableCommandExecutor,
                            provider: DSTableDataProvider,
                            panelInfo: DisposableDSPanelInfo) {
    if (provider.isFallbackToStaticTableSupported()) {
      // Returns early when the snapshot was already removed, for example by an earlier removeData
      // for this id.
      val staticTableData = getStaticTableData(dataId) ?: return
      val tableText = staticTableData.tableText
      // Nothing to rebuild when both texts are empty.
      if (tableText.staticTableText.isEmpty() && tableText.plainText.isEmpty())
        return

      // On the EDT the old id's cache and snapshot are dropped, then the snapshot is re-added as a
      // static table under a new id; if the project was disposed meanwhile, only the removal
      // happens.
      ApplicationManager.getApplication().invokeLater {
        removeData(dataId)
        if (project.isDisposed) return@invokeLater
        addNewTableData(project, tableCommandExecutor, staticTableData, panelInfo, isDynamicTable = false)
      }
    }
    else tableCommandExecutor.restoreOutputWithoutStaticTableData()
  }

  fun fallbackToPreviousValidTable(dataId: DataId,
                                   tableCommandExecutor: DSTableCommandExecutor,
                                   provider: DSTableDataProvider,
                                   panelInfo: DisposableDSPanelInfo) {
    // Set only after logDynamicTableToHistory has run at least twice for this id; without it the
    // static snapshot is used.
    val savedTableExpression = dynamicTablesHistory[dataId]?.previousTableVariableExpression
    if (savedTableExpression == null) {
      fallbackToStaticTable(dataId, tableCommandExecutor, provider, panelInfo)
    }
    else {
      val storedOutputData = getStaticTableData(dataId)
      // Reuses the stored text and type with the previous expression as the variable; if the
      // snapshot is gone, empty text and the provider's type are used.
      val staticTableData = DSTableOutputData(savedTableExpression, DEFAULT_EDITOR_TAB_NAME,
                                              storedOutputData?.tableText ?: DSTableText("", ""),
                                              storedOutputData?.dataType ?: provider.type)
      // Reuses the same id; the Boolean result is ignored, so a failed reload does not trigger the
      // static fallback.
      showDynamicTable(project, tableCommandExecutor, staticTableData, panelInfo, dataId, provider, null)
    }
  }

  fun logDynamicTableToHistory(tableDataRetriever: DSTableDataRetrieverFromDataSource) {
    // Shifts the history by one: after logging "df" and then "df.head()", previous is "df" and
    // current is "df.head()".
    val previousTableVariableExpression = dynamicTablesHistory[tableDataRetriever.dataId]?.currentTableVariableExpression
    dynamicTablesHistory[tableDataRetriever.dataId] =
      DSHistoryForTableExpression(previousTableVariableExpression, tableDataRetriever.currentTableExpression)
  }

  private fun getDataFrameInfo(dataId: DataId,
                               provider: DSTableDataProvider,
                               commandExecutor: DSTableCommandExecutor,
                               expression: String,
                               defaultTableText: String): DSDataFrameInfo {
    // Cached info wins; otherwise the provider loads it and it is cached, which works because
    // showDynamicTable created the entry first.
    var dataFrameInfo = tryToLoadFrameInfoFromHistory(dataId)
    if (dataFrameInfo == null) {
      dataFrameInfo = provider.loadDynamicTableDataFrameInfo(commandExecutor, expression, defaultTableText)
      loadFrameInfoToHistory(dataId, dataFrameInfo)
    }
    return dataFrameInfo
  }

  private fun addToHistoryWithEmptyData(dataId: DataId, exprText: String) {
    // Placeholder with null frame info and empty raw data; the loaders below will fill it.
    exprCommands[dataId] = DSTableCommand(exprText, null, DSTableRawData(dataId, null))
  }

  private fun getCommandFromHistory(dataId: DataId): DSTableCommand? {
    return exprCommands[dataId]
  }

  fun tryToLoadDataFromHistory(dataId: DataId): DSTableRawData? {
    // An empty placeholder is reported as null, the same as a missing entry.
    val dataFromHistory = getCommandFromHistory(dataId)?.tableRawData ?: return null
    if (!dataFromHistory.isEmpty) return dataFromHistory
    return null
  }

  fun loadDataToHistory(dataId: DataId, data: DSTableRawData) {
    val tableCommand = exprCommands[dataId]
    // Only an existing entry with still-empty data is filled, so the first load wins and data for
    // unknown ids is dropped.
    if (tableCommand?.tableRawData?.isEmpty == true) {
      exprCommands[dataId] = DSTableCommand(tableCommand.tableVariableExpression, tableCommand.dataframeInfo, data)
    }
  }

  private fun tryToLoadFrameInfoFromHistory(dataId: DataId): DSDataFrameInfo? {
    return getCommandFromHistory(dataId)?.dataframeInfo
  }

  private fun loadFrameInfoToHistory(dataId: DataId, info: DSDataFrameInfo) {
    val tableCommand = exprCommands[dataId]
    // Same first-write rule as loadDataToHistory: frame info already cached is never overwritten.
    if (tableCommand != null && tableCommand.dataframeInfo == null) {
      exprCommands[dataId] = DSTableCommand(tableCommand.tableVariableExpression, info, tableCommand.tableRawData)
    }
  }

  fun addToHistory(dataId: DataId, commandText: String) {
    addToHistoryWithEmptyData(dataId, commandText)
  }

  private fun addFallbackSessionListener(dataId: DataId,
                                         commandExecutor: DSTableCommandExecutor,
                                         provider: DSTableDataProvider,
                                         panelInfo: DisposableDSPanelInfo) {
    commandExecutor.addSessionListener(object : DSSessionListener {
      // Frame changes are ignored; only a stopped session triggers the fallback.
      override fun frameChanged() {}

      override fun sessionStopped() {
        fallbackToStaticTable(dataId, commandExecutor, provider, panelInfo)
      }

    })
  }

  fun getStaticTableData(dataId: DataId): DSTableOutputData? {
    return staticOutputData[dataId]
  }

  fun removeData(dataId: DataId) {
    // Clears the cached command and snapshot for this id, so later fallbackToStaticTable calls for
    // it return early.
    exprCommands.remove(dataId)
    staticOutputData.remove(dataId)
  }

  fun getDimensionText(dataId: DataId): String? {
    // Null until frame info has been loaded for this id.
    return tryToLoadFrameInfoFromHistory(dataId)?.dim
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DSTableDataManager = project.service()

    val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

    private fun showErrorMessage(project: Project, @NlsContexts.NotificationContent message: String, displayId: String) {
      // Shown on the EDT as an INFORMATION notification whose balloon is hidden five seconds
      // later.
      ApplicationManager.getApplication().invokeLater {
        val notification = NotificationGroupManager.getInstance().getNotificationGroup("DSTableLoadingError").createNotification(
          DSTableBundle.message("ds.table.load.error.title"), message, NotificationType.INFORMATION
        ).setDisplayId(displayId)
        notification.notify(project)
        EdtScheduler.getInstance().schedule(5.toDuration(DurationUnit.SECONDS)) {
          notification.hideBalloon()
        }
      }
    }
  }
}
