/*
 * Lets the user pick a table data file in a file chooser and then inserts a data-input cell that
 * uses it. actionPerformed stores the chosen path on the editor under a private key before
 * delegating to the base insert action. onCellInserted reads that path back, together with the new
 * cell. It then rewrites the cell's existing import metadata with the file, resolved against the
 * project and notebook path.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import java.nio.file.Path

/**
 * This variant of the insert-cell action uses a file chooser to select a table data file.
 */
internal class NotebookSelectFileAndInsertDataInputCellAction : NotebookInsertDataInputCellAction() {
  companion object {
    /**
     * Editor user-data key that carries the chosen path from actionPerformed to onCellInserted on
     * the same editor.
     */
    private val selectedFile = Key<Path>("DataSpell Add Cell Selected File")
  }

  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    val fileChooser = FileChooser.chooseFile(JupyterAttachNewFileAction.tableDataFileChooserDescriptor, project, null)
    // Cancelling the chooser returns before the base action runs, so no cell is inserted.
    val file = fileChooser?.toNioPath() ?: return
    NotebookDataContext.getNotebookEditor(event.dataContext)?.takeIf { it.hasCellSelectionModelSupport }?.let { editor ->
      NotebookCellLines.get(editor)
      val cellSelectionModel = editor.getCellSelectionModel()
      if (cellSelectionModel != null) {
        // The path is stored only for a notebook editor that supports cell selection and has a
        // selection model; otherwise onCellInserted finds no file.
        editor.putUserData(selectedFile, file)
      }
    }
    super.actionPerformed(event)
  }

  override fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
    super.onCellInserted(editor, interval)

    val cell = editor.notebookFileOrNull?.notebookOrNull?.getCell(interval.ordinal)
    val file = editor.getUserData(selectedFile)
    val project = editor.project ?: return

    // Metadata is set only when both the new cell and a stored path exist. It replaces only the
    // file in the cell's current or default metadata and keeps its other fields.
    if (cell != null && file != null) {
      val notebookPath = FileDocumentManager.getInstance().getFile(editor.document)?.toNioPath() ?: return
      val oldDataInputMetadata = cell.getImportFileMetadataOrDefault()
      setDataInputMetadata(cell, oldDataInputMetadata.copy(file, project, notebookPath))
    }
  }

  override fun createActionUpdater() = super.createActionUpdater().derive {
    addVisualCustomizer { _, event ->
      event.presentation.setText(JupyterBundle.message("jupyter.data.input.toolbar.attach.new.file"))
      event.presentation.icon = AllIcons.Actions.Upload
    }
  }
}
