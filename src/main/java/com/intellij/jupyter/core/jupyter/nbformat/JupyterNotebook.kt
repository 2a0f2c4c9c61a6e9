package com.intellij.jupyter.core.jupyter.nbformat

/**
 * The notebook model behind an editor: an ordered list of cells plus the notebook metadata.
 */
class JupyterNotebook(
  val cells: MutableList<JupyterCell> = mutableListOf(),
  val metadata: MutableMap<String, Any?> = linkedMapOf(),
  val nbformat: Int = 4,
  val nbformatMinor: Int = 5,
) {
  /** Kernel language from the kernelspec or language_info metadata; a notebook without either is taken as Python. */
  val language: String
    get() = ((metadata["kernelspec"] as? Map<*, *>)?.get("language") as? String)
            ?: ((metadata["language_info"] as? Map<*, *>)?.get("name") as? String)
            ?: "python"

  /** A snapshot of the cell list; the cells themselves are shared. */
  fun computeCells(): List<JupyterCell> = cells.toList()

  /**
   * Throws IndexOutOfBoundsException for an ordinal outside the cell list.
   */
  fun getCell(ordinal: Int): JupyterCell = cells[ordinal]

  /**
   * Null instead of an exception for an out-of-range ordinal.
   */
  fun getCellOrNull(ordinal: Int): JupyterCell? = cells.getOrNull(ordinal)

  /** A detached copy, so converters run before save do not touch the cells shown in the editor. */
  fun copy(): JupyterNotebook = JupyterNotebook(cells.mapTo(mutableListOf()) { it.copy() }, JupyterNotebookJson.deepCopy(metadata), nbformat, nbformatMinor)
}
