package com.intellij.jupyter.core.jupyter.actions.utils

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelClient
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputPathWithVariableName
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputUtil
import com.intellij.jupyter.core.jupyter.data.input.dataInputMetadata
import com.intellij.jupyter.core.jupyter.data.input.dataInputTableMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * runCells walks the cell pointers in order and maps each one to a model cell of the backing
 * notebook by its ordinal. It asks codeOf for the code to send, executes it through the project's
 * kernel client and announces the result on the execution topic. Any cell that codeOf maps to null
 * is silently skipped. A single warning follows the whole run when any cell found no kernel.
 */
object JupyterRunner {
  /**
   * Sends the cells, in order, to the notebook's kernel. A data-input cell runs the code generated from its file,
   * or a query of its table; markdown and raw cells and data-input cells without a source are skipped.
   */
  fun runCells(project: Project, cells: List<NotebookIntervalPointer>, editor: Editor, notebookFile: BackedNotebookVirtualFile) {
    val client = JupyterKernelClient.getInstance(project)
    // The flag is collected across all cells, so the warning is shown at most once per run rather
    // than once per cell.
    var unanswered = false
    for (pointer in cells) {
      // A pointer that no longer resolves to an interval is skipped.
      val ordinal = pointer.get()?.ordinal ?: continue
      // The editor interval's ordinal indexes the notebook model; an ordinal outside the model is
      // skipped.
      val cell = notebookFile.notebook.getCellOrNull(ordinal) ?: continue
      val code = codeOf(cell, project, notebookFile) ?: continue
      // The loop never stops on a failing status, so the next cell is sent whatever this one
      // returned.
      val status = client.execute(code)
      unanswered = unanswered || status == JupyterExecutionStatus.NO_KERNEL
      // Listeners are told about every cell that was actually sent, failed ones included, using
      // the ordinal that was resolved before execution.
      project.messageBus.syncPublisher(JupyterExecutionListener.TOPIC).cellExecuted(notebookFile, ordinal, code, status)
    }
    if (unanswered) {
      NotificationGroupManager.getInstance().getNotificationGroup("Jupyter")
        .createNotification(JupyterBundle.message("jupyter.run.no.kernel"), NotificationType.WARNING)
        .notify(project)
    }
  }

  /**
   * A null result means the cell is not sent at all.
   */
  private fun codeOf(cell: JupyterCell, project: Project, notebookFile: BackedNotebookVirtualFile): String? = when (cell.cellType) {
    JupyterCellType.MARKDOWN, JupyterCellType.RAW -> null
    JupyterCellType.DATA_INPUT -> {
      val table = cell.dataInputTableMetadata?.tableName
      val metadata = cell.dataInputMetadata
      val path = metadata?.getFilePath(notebookFile.file.toNioPath())
      // A table entry wins when a cell carries both table and file metadata. For example, table
      // "sales" sends "%%sql\nSELECT * FROM sales".
      when {
        table != null -> "%%sql\nSELECT * FROM $table"
        // A non-null path implies the metadata is non-null. Empty generated code, which happens
        // when no handler reads the file's extension, becomes null, so nothing empty is sent.
        path != null -> JupyterDataInputUtil.generateCell(notebookFile, project, JupyterDataInputPathWithVariableName(path, metadata.variableName),
                                                          DataInputCodeGenerationContext.FOR_EXECUTION).ifEmpty { null }
        else -> null
      }
    }
    // SQL cells get the %%sql cell magic in front of their source; code and other cell types are
    // sent as their source.
    JupyterCellType.SQL -> "%%sql\n" + cell.source
    else -> cell.source
  }
}
