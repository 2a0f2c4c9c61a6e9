package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.utils.JupyterPathUtils
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.text.StringUtil
import java.nio.file.Path

/** Picker entry that points the data-input cell at one offered file. */
internal class InputCellFileAction(private val file: Path, private val editor: Editor, private val cell: JupyterCell) : DumbAwareAction() {
  /**
   * Null when the editor's document has no file. Then no relative path is shown and choosing the
   * entry does nothing.
   */
  private val notebookPath: Path? = FileDocumentManager.getInstance().getFile(editor.document)?.toNioPath()

  /** The path as the cell metadata would store it, to preselect the entry the cell already reads. */
  val notebookRelativizedFilePath: String? =
    editor.project?.let { project -> notebookPath?.let { JupyterPathUtils.getFileNotebookRelativedString(file, project, it) } }

  init {
    // Escaped so underscores in file names show literally instead of marking mnemonics. Without a
    // project the full path is shown.
    templatePresentation.setText(StringUtil.escapeMnemonics(editor.project?.let { JupyterPathUtils.getFileUserPresentableString(file, it) }
                                                            ?: file.toString()), false)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = editor.project ?: return
    // Does nothing without a project or a notebook file.
    setFileInfoUndoable(cell, file, project, notebookPath ?: return, editor.document)
  }
}

/** Picker entry that points the data-input cell at one offered table. */
internal class InputCellTableAction(private val table: JupyterDataInputTable, val cell: JupyterCell, private val editor: Editor) :
  DumbAwareAction() {
  init {
    // Escaped so underscores in table names show literally.
    templatePresentation.setText(StringUtil.escapeMnemonics(table.tableName), false)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = editor.project ?: return
    com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(project) {
      // Clearing the file metadata makes the table the cell's only source.
      cell.dataInputMetadata = null
      cell.dataInputTableMetadata = JupyterDataInputTableMetadata(table.tableName, table.dataSourceUniqueId)
    }
  }
}
