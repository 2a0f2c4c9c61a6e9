/*
 * Shows a per-cell toolbar for a notebook's data-input cell and accepts table data files dragged
 * onto it from outside the IDE. The init block resolves the notebook cell by its ordinal and
 * builds the variable-name model that the toolbar's popup action edits. During a drag, update
 * accepts only regular files whose extension has a matching TableDataFileDropHandler for this
 * notebook. On drop, the first such file is written into the cell through setFileInfoUndoable.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.ide.dnd.DnDEvent
import com.intellij.ide.dnd.DnDNativeTarget
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.ui.SteadyUIPanel
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import java.awt.Cursor
import java.awt.FlowLayout
import java.io.File
import java.nio.file.Path

internal class JupyterDnDToolbarPanel(private val editor: EditorImpl, cell: EditorCell) : SteadyUIPanel(DndToolBarPanelUI(editor)), DnDNativeTarget {
  
  private val notebookCell: JupyterCell
  private val variableName: JupyterDataInputVariableName
  
  init {
    val notebook = editor.notebookFile.notebook
    // The editor cell's interval ordinal is used as the index into the notebook's cells, so the
    // cell is fixed when the panel is built.
    notebookCell = notebook.getCell(cell.interval.ordinal)
    variableName = JupyterDataInputVariableName(notebookCell, notebook.language)
    
    val actions = arrayOf<AnAction>(
      JupyterDataInputSelectPopupAction(editor, notebookCell),
      JupyterDataInputVariablePopup(editor, variableName, JupyterDataInputVariableName.nameGenerator),
    )
    val actionGroup = DefaultActionGroup(*actions)
    // The toolbar is transparent, borderless and left-aligned with no gaps, so it blends into the
    // cell UI.
    val cellToolbar = ActionManager.getInstance().createActionToolbar("EditorTab", actionGroup, true)
    isOpaque = false
    layout = FlowLayout(FlowLayout.LEFT, 0, 0)
    cellToolbar.component.apply {
      isOpaque = false
      cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
      border = null
    }
    // Binding the toolbar to the editor's content component makes its actions take their data
    // context from the notebook editor, not from this panel.
    cellToolbar.setTargetComponent(editor.contentComponent)
    add(cellToolbar.component)
  }

  override fun drop(event: DnDEvent) {
    // Only the first acceptable file is used; any other dropped files are ignored, and the drop
    // does nothing if none qualify.
    val dnDFile = event.extractFilesFromDnDEvent().firstNotNullOfOrNull { it.getDndFilePathOrNull() } ?: return
    setFileInfo(notebookCell, dnDFile)
  }
  
  private fun setFileInfo(cell: JupyterCell, file: Path) {
    // The change is skipped without a project or a file behind the editor's document, because both
    // are passed to setFileInfoUndoable.
    val project = editor.project ?: return
    val notebookPath = FileDocumentManager.getInstance().getFile(editor.document)?.toNioPath() ?: return
    setFileInfoUndoable(cell, file, project, notebookPath, editor.document)
    // Relays out the panel, since the cell's file info has just changed.
    revalidate()
  }

  /**
   * A file qualifies only if it is a regular file, the editor has a notebook, and a drop handler
   * accepts its extension for that notebook; otherwise null.
   */
  private fun File.getDndFilePathOrNull(): Path? {
    if (!this.isFile) return null
    val notebookFile = editor.notebookFileOrNull
                      ?: return null
    val applicableTableDataFileDropHandler = TableDataFileDropHandler.findApplicable(notebookFile.notebook, this.extension)
    if (applicableTableDataFileDropHandler == null) return null
    return this.toPath()
  }
  
  override fun update(event: DnDEvent): Boolean {
    val filteredFiles = event.extractFilesFromDnDEvent().filter { it.getDndFilePathOrNull() != null }
    // If no dragged file qualifies, it returns true without setting a highlight or marking the
    // drop possible.
    if (filteredFiles.isEmpty()) {
      return true
    }
    event.setHighlighting(this, DnDEvent.DropTargetHighlightingType.RECTANGLE) // highlight this panel
    event.isDropPossible = true // allows drag'n'drop
    return false
  }
}
