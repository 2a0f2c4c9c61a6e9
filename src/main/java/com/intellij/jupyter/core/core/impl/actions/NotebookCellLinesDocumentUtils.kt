package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Document

object NotebookCellLinesDocumentUtils {
  /**
   * Inserts the cells of [cellsText] before the cell at [ordinal] (after it when [insertAfter]); an ordinal past the
   * last cell appends them. Returns the intervals of the new cells.
   */
  fun insertCells(
    document: Document,
    cellLines: NotebookCellLines,
    cellsText: String,
    ordinal: Int,
    insertAfter: Boolean,
  ): List<NotebookCellLines.Interval> {
    // Read before the insert, so `at` and the append position are counted against the old cell
    // layout.
    val intervals = cellLines.intervals
    val at = if (insertAfter) ordinal + 1 else ordinal
    when {
      // The trailing newline keeps the cell at `at` on its own line, after the inserted text.
      at < intervals.size -> document.insertString(document.getLineStartOffset(intervals[at].lines.first), cellsText + "\n")
      // An empty document needs no separating newline.
      document.textLength == 0 -> document.insertString(0, cellsText)
      else -> document.insertString(document.textLength, "\n" + cellsText)
    }
    val count = JupyterCellLinesProvider.parse(cellsText).size
    // Appended cells start at the old cell count. Example: with 3 cells, ordinal 2 and
    // insertAfter, `at` is 3 and the new cells start at index 3.
    val first = minOf(at, intervals.size)
    return cellLines.intervals.subList(first, first + count)
  }
}
