/*
 * Exposes one usage event group with a single event, logged through readingTableDataCellCreated.
 * That method turns the handler into its class and the notebook file type into its name, then logs
 * them together with the rounded number of files.
 */
package com.intellij.jupyter.core.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.openapi.fileTypes.FileType

/** Counts data-input cells created by dropping table files on a notebook. */
class DataDropHandlerCollector : CounterUsagesCollector() {
  override fun getGroup() = GROUP

  companion object {
    private val GROUP = EventLogGroup("jupyter.data.drop", 1)
    /**
     * The file type value is checked against the two listed names, and the files count is rounded
     * before it is logged.
     */
    private val tableDataCellCreated = GROUP.registerEvent(
      "table.data.cell.created",
      EventFields.Class("handler"),
      EventFields.RoundedInt("files_count"),
      EventFields.String("notebook_file_type", listOf("Jupyter", "unknown")),
    )

    fun readingTableDataCellCreated(handler: TableDataFileDropHandler?, filesCount: Int, notebookFileType: FileType) {
      // A null handler is logged as a null class.
      tableDataCellCreated.log(handler?.let { it::class.java }, filesCount, notebookFileType.name)
    }
  }
}
