/*
 * Handles files dropped onto a Jupyter notebook editor when data input cells are enabled. Under a
 * read action it splits the dropped files into those that a table-data drop handler accepts and
 * all the rest. Under a write command it then inserts one empty data-input code cell per accepted
 * file after the primary selected cell and attaches that file's metadata to the cell. The new
 * cells are run in an EDT write action, and the remaining files are opened in tabs.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.fus.DataDropHandlerCollector
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.jupyter.core.jupyter.isJupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FileDropEvent
import com.intellij.openapi.editor.FileDropHandler
import com.intellij.openapi.editor.FileDropManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import kotlin.io.path.extension

import java.io.File

private class JupyterDataInputFileDropHandler : FileDropHandler {
  override suspend fun handleDrop(e: FileDropEvent): Boolean {
    val editor = e.editor as? EditorImpl ?: return false
    if (!JupyterDataInputSettings.inputCellsEnabled(editor)) return false
    val project = e.project
    val notebookFile = editor.notebookFileOrNull ?: return false
    // A null result means the editor, the file type or the dropped files rule the drop out, so the
    // method returns false before anything is inserted, run or opened.
    val filtered = readAction {
      filterFiles(e.files, editor, project)
    } ?: return false

    // If inserting cells throws, the error is logged and an empty list is passed on, so no cell
    // runs, but the other files are still opened and the drop is still reported as handled.
    val cells = try {
      writeCommandAction(project, this::class.java.name) {
        insertImportCells(editor, filtered.filesWithHandlers, notebookFile)
      }
    }
    catch (e: Exception) {
      thisLogger().warn("Error during cells creation on drag and drop", e)
      emptyList<NotebookIntervalPointer>()
    }

    edtWriteAction {
      JupyterRunner.runCells(project, cells, editor, notebookFile)
    }

    // These are directories and files whose extension no table-data handler accepts.
    if (filtered.otherFiles.isNotEmpty()) {
      project.service<FileDropManager>().openFilesInTab(editor, filtered.otherFiles)
    }

    return true
  }

  /**
   * Runs inside a read action. It returns null for a disposed or read-only editor, a non-Jupyter
   * file, or a drop in which no file has an applicable handler.
   */
  private fun filterFiles(
    files: Collection<File>,
    editor: Editor,
    project: Project,
  ): FilteredFiles? {
    if (editor.isDisposed) return null
    if (!editor.document.isWritable) return null

    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
    if (!psiFile.fileType.isJupyterLanguage()) return null

    val notebookFile = editor.notebookFileOrNull ?: return null
    val result = mutableListOf<JupyterDataInputCellMetadata>()
    val otherFiles = mutableListOf<File>()
    val notebookPath = notebookFile.file.toNioPath()
    for (file in files) {
      if (!file.isFile) {
        otherFiles += file
        continue
      }

      val extension = file.extension
      val dropHandler = TableDataFileDropHandler.findApplicable(notebookFile.notebook, extension)
      if (dropHandler != null) {
        var dfName = file.nameWithoutExtension
        // For example, sales.csv gives the candidate "df_sales", which the suggester may change; a
        // blank suggestion is stored as a null variable name.
        dfName = dropHandler.nameSuggester.createDataframeName(project, "df_$dfName")
        result.add(JupyterDataInputCellMetadata.create(file.toPath(), dfName.ifBlank { null }, project, notebookPath))
      }
      else {
        otherFiles.add(file)
      }
    }
    // A drop made up only of unsupported files is therefore left unhandled rather than opened
    // here.
    if (result.isEmpty()) return null
    return FilteredFiles(result, otherFiles)
  }

  /**
   * Must run inside the write command. All empty cells are inserted in one call at the ordinal
   * after the primary selected cell, so three files dropped while cell 2 is selected become cells
   * 3, 4 and 5.
   */
  private fun insertImportCells(
    editor: EditorImpl,
    files: List<JupyterDataInputCellMetadata>,
    notebookFile: BackedNotebookVirtualFile,
  ): List<NotebookIntervalPointer> {
    // The non-null assertions assume a notebook editor with an edit helper, a cell template and a
    // selection model; if one fails, the exception reaches the catch in handleDrop.
    val cellEditHelper = NotebookCellLinesEditHelper.getOrNull(editor)!!
    val notebookCellLines = NotebookCellLines.get(editor)
    val emptyCellCode = cellEditHelper.makeCell("", NotebookCellLines.CellType.CODE, "data_input")!!
    val createdCells = files.joinToString(separator = "\n") { emptyCellCode }
    val insertedIntervals = NotebookCellLinesDocumentUtils.insertCells(
      editor.document,
      notebookCellLines,
      createdCells,
      (editor.cellSelectionModel!!.primarySelectedCell.ordinal + 1),
      false,
    )

    val notebook = notebookFile.notebook

    // Intervals and metadata are paired in order, and zip stops at the shorter list.
    for ((notebookCell, importFileMetadata) in insertedIntervals.zip(files)) {
      notebook.getCell(notebookCell.ordinal).dataInputMetadata = importFileMetadata
      // Each created cell is reported with the total number of files in the drop; the extension is
      // "" when the path cannot be resolved against the notebook.
      DataDropHandlerCollector.readingTableDataCellCreated(
        TableDataFileDropHandler.findApplicable(
          notebook,
          importFileMetadata.getFilePath(notebookFile.file.toNioPath())?.extension ?: "",
        ),
        files.size,
        notebookFile.file.fileType,
      )
    }

    val pointerFactory = NotebookIntervalPointerFactory.get(editor)
    return insertedIntervals.map { pointerFactory.create(it) }
  }

}
