// Stand-in for the host notebook editor's cell selection: the cell under the editor's caret.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

class NotebookCellSelectionModel(private val editor: Editor, private val cellLines: NotebookCellLines) {
  /** The cell of the caret's line; in a notebook with no cells, the place before the first cell (ordinal -1). */
  val primarySelectedCell: NotebookCellLines.Interval
    get() {
      val line = editor.document.getLineNumber(editor.caretModel.offset.coerceAtMost(editor.document.textLength))
      return cellLines.intervals.let { cells -> cells.firstOrNull { line in it.lines } ?: cells.lastOrNull() ?: BEFORE_FIRST }
    }

  val selectedCells: List<NotebookCellLines.Interval>
    get() = if (cellLines.intervals.isEmpty()) emptyList() else listOf(primarySelectedCell)

  /** Moves the caret to the cell's first line. */
  fun selectSingleCell(interval: NotebookCellLines.Interval) {
    editor.caretModel.moveToOffset(editor.document.getLineStartOffset(interval.lines.first))
  }

  companion object {
    private val BEFORE_FIRST = NotebookCellLines.Interval(-1, NotebookCellLines.CellType.CODE, 0 until 0)
    internal val KEY = Key.create<NotebookCellSelectionModel>("NotebookCellSelectionModel")
  }
}

fun Editor.getCellSelectionModel(): NotebookCellSelectionModel? = NotebookCellSelectionModel.KEY.get(this)

val Editor.hasCellSelectionModelSupport: Boolean
  get() = getCellSelectionModel() != null
