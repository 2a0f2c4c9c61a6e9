// Stand-in for the host notebook editor's cell selection: the selected cells by ordinal.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

class NotebookCellSelectionModel(private val cellLines: NotebookCellLines) {
  private var selected: List<Int> = listOf(0)

  /** The last selected cell; a selection past the end falls on the last cell. */
  val primarySelectedCell: NotebookCellLines.Interval
    get() = cellLines.intervals.let { it[selected.last().coerceAtMost(it.size - 1)] }

  val selectedCells: List<NotebookCellLines.Interval>
    get() = cellLines.intervals.let { cells -> selected.mapNotNull { cells.getOrNull(it) } }

  fun selectSingleCell(interval: NotebookCellLines.Interval) {
    selected = listOf(interval.ordinal)
  }

  companion object {
    internal val KEY = Key.create<NotebookCellSelectionModel>("NotebookCellSelectionModel")
  }
}

fun Editor.getCellSelectionModel(): NotebookCellSelectionModel? = NotebookCellSelectionModel.KEY.get(this)

val Editor.hasCellSelectionModelSupport: Boolean
  get() = getCellSelectionModel() != null
