package com.intellij.jupyter.core.jupyter.nbformat

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * One notebook cell: its type, its source and its metadata as read from the nbformat JSON.
 * [rest] keeps the other fields of the cell (id, outputs, execution_count) so that a save writes them back.
 */
class JupyterCell(
  var cellType: JupyterCellType,
  var source: String,
  val metadata: MutableMap<String, Any?> = linkedMapOf(),
  val rest: MutableMap<String, Any?> = linkedMapOf(),
) {
  /**
   * Metadata and rest are copied through a JSON round trip, so their values must be serializable
   * by the mapper.
   */
  fun copy(): JupyterCell = JupyterCell(cellType, source, JupyterNotebookJson.deepCopy(metadata), JupyterNotebookJson.deepCopy(rest))
}
