/*
 * Converts a data-input notebook cell into either generated code or SQL, depending on the metadata
 * the cell carries. The update method shows the action only for a selected DATA_INPUT cell with
 * file or table metadata, and picks the label for each case. actionPerformed reads the same
 * selected interval and cell metadata and takes the matching branch. The file branch generates
 * code and replaces the cell; the table branch runs the shared cell conversion with SQL language
 * data. Both edits run inside a write command named after the presentation text.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookFile
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.DumbAwareAction

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class JupyterDataInputConvertToCodeAction private constructor() : DumbAwareAction() {

  override fun update(e: AnActionEvent) {
    val data = NotebookDataContext.getSelectedCellInterval(e.dataContext)

    // The cell type is an extension property from JupyterCellLinesProvider.Util, so it is read
    // inside that scope. A missing selection or any other cell type hides the action.
    if (data == null || with(JupyterCellLinesProvider.Util) { data.jupyterCellType } != JupyterCellType.DATA_INPUT) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    e.presentation.isVisible = true

    // getCellOrNull is used here, so an unresolved notebook or ordinal falls through to the hidden
    // branch below.
    val cell = e.dataContext.getJupyterNotebookFile()?.notebook?.getCellOrNull(data.ordinal)
    if (cell?.hasFileMetadata == true) {
      e.presentation.isEnabledAndVisible = true
      e.presentation.text = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.text")
      e.presentation.description = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.description")
    }
    else if (cell?.hasTableMetadata == true) {
      e.presentation.isEnabledAndVisible = true
      e.presentation.text = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.sql.text")
      e.presentation.description = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.sql.description")
    }
    else {
      // A DATA_INPUT cell with neither file nor table metadata stays hidden, but its text and
      // description are still set to the code-conversion messages.
      e.presentation.isEnabledAndVisible = false
      e.presentation.text = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.text")
      e.presentation.description = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.description")
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val interval = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return

    val notebookFile = e.dataContext.getJupyterNotebookFile() ?: return

    val cell = notebookFile.notebook.getCell(interval.ordinal)
    if (cell.hasFileMetadata) {
      val metadata = cell.dataInputMetadata ?: return
      val editor = e.dataContext.getJupyterEditor() ?: return
      val project = editor.project ?: return
      val path = notebookFile.file.toNioPath()
      // The metadata resolves the data file location from the notebook's own path. A null result
      // makes the action do nothing.
      val filePath = metadata.getFilePath(path) ?: return

      // FOR_CONVERSION tells the generator that the output replaces this cell rather than being
      // inserted as a new one.
      val newText = JupyterDataInputUtil
        .generateCell(notebookFile, project, JupyterDataInputPathWithVariableName(filePath, metadata.variableName),
                      DataInputCodeGenerationContext.FOR_CONVERSION)

      NotebookCellLinesEditHelper.getOrNull(editor)?.let {
        // The generated text is wrapped as a CODE cell before replacing the interval. If the
        // helper cannot build the cell, nothing is changed.
        val newCellText = it.makeCell(newText, NotebookCellLines.CellType.CODE) ?: return

        // The undo command takes the menu label that update set.
        WriteCommandAction.writeCommandAction(project)
          .withName(e.presentation.text)
          .run<Throwable> {
            NotebookCellConverter.replaceCellWithUndoSupport(
              editor = editor,
              newCellText = newCellText,
              intervalToReplace = interval,
              cellLines = NotebookCellLines.get(editor)
            )
          }
      }
    }
    else if (cell.hasTableMetadata) {
      val editor = e.dataContext.getJupyterEditor() ?: return
      val project = editor.project ?: return
      WriteCommandAction.writeCommandAction(project)
        .withName(e.presentation.text)
        .run<Throwable> {
          val cellSelectionModel = editor.getCellSelectionModel() ?: return@run

          // SQL language data is looked up for this notebook. Without it the write command ends
          // without converting.
          val sqlData = JupyterLangData.getDataByJupyterCellType(notebookFile, JupyterCellType.SQL) ?: return@run
          NotebookCellConverter.convertCells(
            editor = editor,
            cellLines = NotebookCellLines.get(editor),
            cellSelectionModel = cellSelectionModel,
            langData = sqlData
          )
        }
    }
  }

  /**
   * update is run on a background thread, so it only reads the data context and notebook model.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
