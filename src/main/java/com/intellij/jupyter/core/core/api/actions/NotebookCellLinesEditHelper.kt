package com.intellij.jupyter.core.core.api.actions

import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.editor.isJupyterInitialized
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor

/** Builds the document text of new cells for a notebook editor. */
interface NotebookCellLinesEditHelper {
  /**
   * The text of one cell holding [text]; [marker] names the Jupyter cell kind ("data_input", "sql") when it is
   * not the plain kind of [type]. Null when the editor cannot hold such a cell.
   */
  fun makeCell(text: String, type: NotebookCellLines.CellType, marker: String? = null): String?

  companion object {
    // Only editors with Jupyter initialized get a helper; for the others callers get null and can
    // build no cells.
    fun getOrNull(editor: Editor): NotebookCellLinesEditHelper? =
      if (editor.isJupyterInitialized) JupyterCellLinesProvider.EditHelper else null
  }
}
