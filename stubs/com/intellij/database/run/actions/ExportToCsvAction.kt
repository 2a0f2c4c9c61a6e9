// Stand-in for the data grid's export action: dumps the grid's data through its helper as a CSV file in the project folder.
package com.intellij.database.run.actions

import com.intellij.database.DatabaseDataKeys
import com.intellij.database.datagrid.GridHelper
import com.intellij.database.dump.ExtractionHelper
import com.intellij.database.extractors.DataExtractorFactories
import com.intellij.database.extractors.builder
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAwareAction
import java.nio.file.Path

class ExportToCsvAction : DumbAwareAction("Export Data to CSV") {
  override fun update(e: AnActionEvent) {
    val grid = e.getData(DatabaseDataKeys.DATA_GRID_KEY)
    val helper = grid?.let { GridHelper.get(it) }
    val source = helper?.createDumpSource(grid, e)
    e.presentation.isEnabled = source != null && helper.isDumpEnabled(source)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val grid = e.getData(DatabaseDataKeys.DATA_GRID_KEY) ?: return
    val helper = GridHelper.get(grid) ?: return
    val source = helper.createDumpSource(grid, e) ?: return
    val folder = Path.of(grid.project.basePath ?: ".")
    val handler = helper.createDumpHandler(source, ExtractionHelper.toFolder(folder), DataExtractorFactories.getCsv(), builder().build())
    ApplicationManager.getApplication().executeOnPooledThread {
      val text = runCatching { "Exported to ${handler.performDump()}" }.getOrElse { "Export failed: ${it.message}" }
      NotificationGroupManager.getInstance().getNotificationGroup("DataGrid.Export").createNotification(text, NotificationType.INFORMATION)
        .notify(grid.project)
    }
  }
}
