package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.BasicUndoableAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * Gives the cell new file metadata; a cell that read a table reads the file from now on.
 */
fun setDataInputMetadata(cell: JupyterCell, metadata: JupyterDataInputCellMetadata) {
  // Clears the table first so a cell never keeps both sources. The runner would otherwise prefer
  // the table.
  cell.dataInputTableMetadata = null
  cell.dataInputMetadata = metadata
}

/**
 * Points the cell at [file], keeping its variable name, in one command that Undo takes back.
 */
fun setFileInfoUndoable(cell: JupyterCell, file: Path, project: Project, notebookPath: Path, document: Document) {
  // Both sources are captured before the change, so Undo also restores a table that the file
  // replaced.
  val beforeFile = cell.dataInputMetadata
  val beforeTable = cell.dataInputTableMetadata
  // A cell without file metadata starts from the default, so its variable name is kept when it has
  // one.
  val after = cell.getImportFileMetadataOrDefault().copy(file, project, notebookPath)
  WriteCommandAction.runWriteCommandAction(project) {
    setDataInputMetadata(cell, after)
    // Registered inside the same command, so one Undo reverts it.
    UndoManager.getInstance(project).undoableActionPerformed(object : BasicUndoableAction(document) {
      override fun undo() {
        cell.dataInputMetadata = beforeFile
        cell.dataInputTableMetadata = beforeTable
      }

      override fun redo() = setDataInputMetadata(cell, after)
    })
  }
}
