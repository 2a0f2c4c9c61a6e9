/*
 * Lets the user pick a table data file in a file chooser and attach it to a data-input cell as one
 * undoable metadata change. The action delegates to attachNewFile, which other callers can use
 * directly. The extension set is shared with the project file scan of the files contributor.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project

/** Last entry of the data-input picker: choose a table data file on disk for the cell. */
internal class JupyterAttachNewFileAction(private val editor: Editor, private val cell: JupyterCell) :
  DumbAwareAction(JupyterBundle.message("jupyter.data.input.toolbar.attach.new.file")) {

  /**
   * Without a project in the event, nothing happens.
   */
  override fun actionPerformed(e: AnActionEvent) {
    attachNewFile(e.project ?: return, editor, cell)
  }

  companion object {
    /**
     * Extensions are kept lower case because the chooser filter and the project scan both
     * lower-case a file's extension first, so "Data.CSV" matches too.
     */
    val SUPPORTED_EXTENSIONS: Set<String> = setOf("csv", "tsv", "xlsx", "xls", "json", "parquet", "feather")

    /**
     * A new descriptor is built on every access. Its flags allow choosing one file only, not
     * folders or jars. A file with no extension gives null, is never in the set, and is hidden.
     */
    val tableDataFileChooserDescriptor: FileChooserDescriptor
      get() = FileChooserDescriptor(true, false, false, false, false, false)
        .withTitle(JupyterBundle.message("jupyter.data.input.toolbar.attach.new.file"))
        .withFileFilter { it.extension?.lowercase() in SUPPORTED_EXTENSIONS }

    /** Nothing changes when the chooser is cancelled. */
    fun attachNewFile(project: Project, editor: Editor, cell: JupyterCell) {
      val file = FileChooser.chooseFile(tableDataFileChooserDescriptor, project, null) ?: return
      // The notebook path is needed to build the new metadata, so an editor without a file behind
      // its document ends here without changes.
      val notebookPath = FileDocumentManager.getInstance().getFile(editor.document)?.toNioPath() ?: return
      setFileInfoUndoable(cell, file.toNioPath(), project, notebookPath, editor.document)
    }
  }
}
