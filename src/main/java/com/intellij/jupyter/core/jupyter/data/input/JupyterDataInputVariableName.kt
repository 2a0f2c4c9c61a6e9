package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell

/**
 * The variable a data-input cell reads its file into, stored in the cell metadata.
 */
class JupyterDataInputVariableName(val cell: JupyterCell, private val language: String) {
  val value: String?
    get() = cell.dataInputMetadata?.variableName

  /** Stores [name] if the notebook language accepts it as a variable name; returns whether it did. */
  fun rename(name: String): Boolean {
    // Only Python names are checked. For other languages any name is stored.
    if (language == "python" && !PYTHON_NAME.matches(name)) return false
    // A cell without metadata gets the default metadata carrying this name.
    cell.dataInputMetadata = cell.getImportFileMetadataOrDefault().copy(variableName = name)
    return true
  }

  companion object {
    /**
     * Must match the whole string: "_x2" is accepted, "df 1" is rejected. The generator turns
     * "data/sales-q1.csv" into "df_sales_q1".
     */
    private val PYTHON_NAME = Regex("[A-Za-z_][A-Za-z0-9_]*")

    /** Proposes "df_<file name>" for a cell with a file and "df" for one without. */
    val nameGenerator: (JupyterCell) -> String = { cell ->
      val fileName = cell.dataInputMetadata?.notebookRelativedFilePath?.substringAfterLast('/')?.substringBeforeLast('.')
      if (fileName.isNullOrBlank()) "df" else "df_" + fileName.replace(Regex("[^A-Za-z0-9_]"), "_")
    }
  }
}
