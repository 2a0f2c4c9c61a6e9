/*
 * Converts notebook cells into and out of the data-input kind while a cell's type is being
 * changed. convertCell returns false to decline a task. It declines when Jupyter is not
 * initialized for the editor. When the target type is data input, it replaces the cell with an
 * empty code cell tagged data_input and resets its metadata. When a data-input cell is being
 * turned into code, it generates code from the stored file path and variable name. Both paths swap
 * the text with replaceCellWithUndoSupport, so the change can be undone.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverterTask
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.editor.isJupyterInitialized
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class JupyterDataInputCellConverter : NotebookCellConverter {
  override fun convertCell(task: NotebookCellConverterTask): Boolean {
    if (!task.editor.isJupyterInitialized) return false
    // The target type is tested first, so a task whose target is data input always takes this
    // branch, even when the cell is already a data-input cell.
    return if (task.newType.jupyterCellType == JupyterCellType.DATA_INPUT) {
      convertToDataInputCell(task)
    } else if (with(JupyterCellLinesProvider.Util) { task.interval.jupyterCellType } == JupyterCellType.DATA_INPUT) {
      // From a data-input cell, only CODE is handled; every other target type returns false.
      when (task.newType.jupyterCellType) {
        JupyterCellType.CODE -> convertInputCellToCodeCell(task)
        else -> false
      }
    } else {
      false
    }
  }

  private fun convertToDataInputCell(task: NotebookCellConverterTask): Boolean {
    // A null from makeCell means the cell text cannot be built, and the task is declined before
    // anything is replaced.
    val cellCode = task.editHelper.makeCell("", NotebookCellLines.CellType.CODE, "data_input") ?: return false
    // single() throws unless the replacement yields exactly one interval.
    val cell = NotebookCellConverter.replaceCellWithUndoSupport(
      task.editor, cellCode, task.interval, task.cellLines
    ).single()
    // If the notebook model or cell cannot be found, the metadata step is skipped silently and the
    // method still returns true.
    getJupyterCell(cell, task)?.dataInputMetadata = JupyterDataInputCellMetadata.default
    return true
  }

  private fun convertInputCellToCodeCell(task: NotebookCellConverterTask): Boolean {
    val interval = task.interval
    val editor = task.editor
    val project = editor.project ?: return false
    val notebookFile = editor.notebookFileOrNull ?: return false
    // Metadata is read from the notebook model at the interval's ordinal; if it is missing, the
    // method returns false and the cell stays unchanged.
    val jupyterFileMetadata = notebookFile.notebook.getCell(interval.ordinal).dataInputMetadata ?: return false

    // The stored path is resolved against the notebook file's own location; if there is no stored
    // path, the conversion is declined.
    val filePath = jupyterFileMetadata.getFilePath(notebookFile.file.toNioPath()) ?: return false
    val cell = JupyterDataInputUtil.generateCell(
      notebookFile,
      project,
      JupyterDataInputPathWithVariableName(
        filePath, jupyterFileMetadata.variableName
      ), DataInputCodeGenerationContext.FOR_CONVERSION
    )

    val cellText = task.editHelper.makeCell(cell, NotebookCellLines.CellType.CODE) ?: return false
    NotebookCellConverter.replaceCellWithUndoSupport(editor, cellText, interval, NotebookCellLines.get(editor))
    return true
  }

  private fun getJupyterCell(interval: NotebookCellLines.Interval, task: NotebookCellConverterTask): JupyterCell? {
    return task.editor.notebookFileOrNull?.notebookOrNull?.getCell(interval.ordinal)
  }
}
