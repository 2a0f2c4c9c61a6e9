package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.data.input.JupyterDnDToolbarPanel
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.EditorCellViews
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/** Whether [JupyterEditorSupport.openNotebookEditor] set this editor up for a notebook. */
val Editor.isJupyterInitialized: Boolean
  get() = JupyterEditorSupport.notebookFileOf(this) != null

/** Opens notebook files, as the host's editor provider for them. */
object JupyterEditorSupport : FileEditorProvider {
  /**
   * The extension is matched exactly, so its case matters.
   */
  override fun accept(project: Project, file: VirtualFile): Boolean = file.extension == "ipynb"

  override fun createEditor(project: Project, file: VirtualFile): Editor = openNotebookEditor(project, file)

  override fun saveEditor(editor: Editor) {
    // Editors not opened by openNotebookEditor have nothing to save.
    notebookFileOf(editor)?.save()
  }

  private val NOTEBOOK_FILE = Key.create<BackedNotebookVirtualFile>("jupyter.notebook.file")

  /**
   * Loads the notebook [file] and opens it in an editor whose document holds its cells, each under a "#%%" marker
   * line. The document belongs to [file], and the notebook model follows its edits.
   */
  fun openNotebookEditor(project: Project, file: VirtualFile): EditorImpl {
    val notebookFile = BackedNotebookVirtualFile.load(file)
    val document = DocumentImpl(JupyterCellLinesProvider.textOf(notebookFile.notebook))
    FileDocumentManager.getInstance().bind(document, file)
    // Built from the document as it is now and listening from here on, so the model follows every
    // later edit.
    val cellLines = JupyterCellLinesProvider(document, notebookFile.notebook)
    val editor = EditorImpl(document, project)
    NotebookCellLines.install(editor, cellLines)
    // Marks the editor as a notebook editor: isJupyterInitialized and notebookFileOf read this
    // key.
    NOTEBOOK_FILE.set(editor, notebookFile)
    // Each data-input cell shows its toolbar: the file and variable pickers, which also take a dropped table file.
    EditorCellViews.install(editor) { cell ->
      if (with(JupyterCellLinesProvider.Util) { cell.interval.jupyterCellType } == JupyterCellType.DATA_INPUT) JupyterDnDToolbarPanel(editor, cell) else null
    }
    return editor
  }

  fun notebookFileOf(editor: Editor): BackedNotebookVirtualFile? = NOTEBOOK_FILE.get(editor)
}
