/*
 * Shows a table in a panel and keeps one Content per panel, stored as a client property of the
 * panel's main component, so the first call builds the table and later calls refresh it. The work
 * is deferred to the UI thread with invokeLater. A cancel flag registered on the panel's disposal
 * stops a queued task from touching a disposed panel. Each run ties the content's lifetime to both
 * the panel and the retriever.
 */
package com.intellij.scientific.tables.panel

import com.intellij.database.datagrid.color.TableHeatmapColorLayer
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.putUserData
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.registry.Registry
import com.intellij.scientific.tables.api.DSPanelInfo
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DisposableDSPanelInfo
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory

import javax.swing.JComponent

object DSTableContentManager {
  /**
   * Key under which the panel's main component holds its table content; createNewContentWithTable
   * writes it and getContentWithTable reads it.
   */
  private val CONTENT_FOR_TABLE = Key.create<Content>("CONTENT_FOR_TABLE")

  fun updateOrCreateTableContent(
    project: Project,
    @NlsSafe tableVariableExpression: String,
    tableDataRetriever: DSTableDataRetrieverFromDataSource,
    panelInfo: DisposableDSPanelInfo,
    dataType: DSTableDataType
  ) {
    val task = UpdateOrCreateTableContentTask(project, tableVariableExpression, tableDataRetriever, panelInfo, dataType)
    // Returning before Disposer.register means a disposed panel never gets a child registered on
    // it.
    if (panelInfo.isDisposed()) return
    Disposer.register(panelInfo) { task.canceled = true }
    ApplicationManager.getApplication().invokeLater(task)
  }

  private class UpdateOrCreateTableContentTask(
    private val project: Project,
    private val tableVariableExpression: String,
    private val tableDataRetriever: DSTableDataRetrieverFromDataSource,
    private val panelInfo: DisposableDSPanelInfo,
    private val dataType: DSTableDataType,
  ) : Runnable {
    /**
     * Set by the panel's disposer callback and read only at the start of run, so it can skip a
     * task that has not started but cannot stop one already running.
     */
    var canceled: Boolean = false

    override fun run() {
      if (canceled) return
      val content = getContentWithTable(panelInfo)
      // A null here means the panel has no table yet, so one is built, added and stored; the same
      // null later chooses a first-page load instead of an update.
      val finalContent = content ?: createNewContentWithTable(project, tableVariableExpression, panelInfo, dataType, tableDataRetriever.isDynamicTable)
      // Runs for both new and reused content, so a reused content is also handed to each new
      // retriever.
      registerContentDisposal(finalContent, panelInfo, tableDataRetriever)
      val table = finalContent.getUserData(DS_TABLE_KEY)
      if (content == null) {
        table?.fetchData(tableDataRetriever, false)
      }
      else {
        table?.fetchData(tableDataRetriever, true)
      }
    }
  }

  private fun getContentWithTable(panelInfo: DSPanelInfo): Content? = panelInfo.mainPanel.getClientProperty(CONTENT_FOR_TABLE) as? Content

  private fun createNewContentWithTable(
    project: Project,
    @NlsSafe commandText: String,
    panelInfo: DSPanelInfo,
    dataType: DSTableDataType,
    isDynamicTable: Boolean,
  ): Content {
    val content = createContentBasicWithTable(project, commandText, panelInfo, dataType, isDynamicTable)
    // In a headless environment the component is not added, but the content is still stored, so
    // later calls still find and reuse it.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
      panelInfo.mainPanel.add(content.component)
    }
    panelInfo.mainPanel.putUserData(CONTENT_FOR_TABLE, content)
    return content
  }

  private fun createContentBasicWithTable(
    project: Project,
    @NlsContexts.TabTitle title: String,
    panelInfo: DSPanelInfo,
    dataType: DSTableDataType,
    isDynamicTable: Boolean,
  ): Content {
    // Hierarchical tables need both the registry flag, which defaults to off, and EXTERNAL data;
    // any other data type gets a flat table.
    val enableHierarchicalSupport = Registry.`is`("grid.tables.hierarchical.enabled", false)
                                    && dataType == DSTableDataType.EXTERNAL

    val table = DSTableProviderImpl.createTable(project, panelInfo, enableHierarchicalSupport, dataType, isDynamicTable)
    // The wrapper exposes the table under DS_TABLE_DATA_KEY to data-context lookups made from
    // inside the component.
    val component = UiDataProvider.wrapComponent(table.component) { sink -> sink[DS_TABLE_DATA_KEY] = table }
    val content = createContentBasic(title, component, table.disposable)
    content.putUserData(DS_TABLE_KEY, table)
    content.putUserData(TableHeatmapColorLayer.HEATMAP_OLD_COLORS, true)
    return content
  }

  private fun createContentBasic(
    @NlsContexts.TabTitle title: String,
    panel: JComponent,
    disposable: Disposable
  ): Content {
    val content = ContentFactory.getInstance().createContent(panel, title, false)
    content.setShouldDisposeContent(true)
    // Disposing the content also disposes the table's disposable.
    Disposer.register(content, disposable)
    return content
  }

  private fun registerContentDisposal(
    content: Content,
    panelInfo: DisposableDSPanelInfo,
    tableDataRetriever: DSTableDataRetrieverFromDataSource
  ) {
    // Makes the panel the content's parent and also passes the content to the retriever's
    // registerDisposable.
    Disposer.register(panelInfo, content)
    tableDataRetriever.registerDisposable(content)
  }
}
