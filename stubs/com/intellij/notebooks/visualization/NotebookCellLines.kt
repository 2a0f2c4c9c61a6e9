// Stand-in for the host notebook editor's cell lines: the cells of an editor as line ranges of its document.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

interface NotebookCellLines {
  enum class CellType { CODE, MARKDOWN, RAW }

  /** Cell [ordinal] spans [lines] of the document; [data] is what the language's cell-lines provider attached. */
  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange, val data: Any? = null)

  val intervals: List<Interval>

  companion object {
    private val KEY = Key.create<NotebookCellLines>("NotebookCellLines")

    fun get(editor: Editor): NotebookCellLines = KEY.get(editor) ?: error("$editor is not a notebook editor")

    /** Makes [editor] a notebook editor whose cells are [cellLines], with the cell under the caret selected. */
    fun install(editor: Editor, cellLines: NotebookCellLines) {
      KEY.set(editor, cellLines)
      NotebookCellSelectionModel.KEY.set(editor, NotebookCellSelectionModel(editor, cellLines))
    }
  }
}
