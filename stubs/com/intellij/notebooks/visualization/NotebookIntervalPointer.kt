// Stand-in for the host notebook editor's cell pointers: a cell, looked up again by ordinal.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Editor

fun interface NotebookIntervalPointer {
  /** The cell now, or null when the notebook has no longer that many cells. */
  fun get(): NotebookCellLines.Interval?
}

class NotebookIntervalPointerFactory private constructor(private val cellLines: NotebookCellLines) {
  fun create(interval: NotebookCellLines.Interval): NotebookIntervalPointer = NotebookIntervalPointer {
    cellLines.intervals.getOrNull(interval.ordinal)
  }

  companion object {
    fun get(editor: Editor): NotebookIntervalPointerFactory = NotebookIntervalPointerFactory(NotebookCellLines.get(editor))
  }
}
