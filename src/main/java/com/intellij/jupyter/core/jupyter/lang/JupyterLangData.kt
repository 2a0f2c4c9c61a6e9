package com.intellij.jupyter.core.jupyter.lang

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * What a cell of one Jupyter type looks like in the editor: its cell-lines type and the word after the "#%%" marker.
 */
class JupyterLangData private constructor(
  val jupyterCellType: JupyterCellType,
  val cellType: NotebookCellLines.CellType,
  val marker: String?,
) {
  companion object {
    /**
     * The first entry, code, is the fallback for unknown markers and types; markers must stay
     * distinct for getByMarker.
     */
    private val all = listOf(
      JupyterLangData(JupyterCellType.CODE, NotebookCellLines.CellType.CODE, null),
      JupyterLangData(JupyterCellType.MARKDOWN, NotebookCellLines.CellType.MARKDOWN, "md"),
      JupyterLangData(JupyterCellType.RAW, NotebookCellLines.CellType.RAW, "raw"),
      JupyterLangData(JupyterCellType.SQL, NotebookCellLines.CellType.CODE, "sql"),
      JupyterLangData(JupyterCellType.DATA_INPUT, NotebookCellLines.CellType.CODE, "data_input"),
    )

    /** SQL cells run as the IPython %%sql magic, so only Python notebooks have them. */
    fun getDataByJupyterCellType(notebookFile: BackedNotebookVirtualFile, type: JupyterCellType): JupyterLangData? {
      // The language is compared exactly, so "Python" does not match.
      if (type == JupyterCellType.SQL && notebookFile.notebook.language != "python") return null
      // Null as well for a type with no entry.
      return all.firstOrNull { it.jupyterCellType == type }
    }

    /** Unknown markers are read as plain code cells. */
    fun getByMarker(marker: String?): JupyterLangData = all.firstOrNull { it.marker == marker } ?: all.first()

    /**
     * Types without an entry fall back to the code data.
     */
    fun getByJupyterCellType(type: JupyterCellType): JupyterLangData = all.firstOrNull { it.jupyterCellType == type } ?: all.first()
  }
}
