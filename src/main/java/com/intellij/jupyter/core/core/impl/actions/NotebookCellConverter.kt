package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName

/** One cell to change into the kind [newType]. */
class NotebookCellConverterTask(
  val editor: EditorImpl,
  val interval: NotebookCellLines.Interval,
  val newType: JupyterLangData,
  val cellLines: NotebookCellLines,
  val editHelper: NotebookCellLinesEditHelper,
)

/** Changes a cell into another kind where the plain change of marker is not enough; false leaves it to others. */
interface NotebookCellConverter {
  /**
   * True means the cell was handled and no later converter is asked.
   */
  fun convertCell(task: NotebookCellConverterTask): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<NotebookCellConverter> = ExtensionPointName.create("com.intellij.jupyter.notebookCellConverter")

    /** Replaces the lines of [intervalToReplace] with [newCellText]; returns the intervals of the new cells. */
    fun replaceCellWithUndoSupport(
      editor: Editor,
      newCellText: String,
      intervalToReplace: NotebookCellLines.Interval,
      cellLines: NotebookCellLines,
    ): List<NotebookCellLines.Interval> {
      // Replaces from the start of the first line to the end of the last, so the last line break
      // stays.
      val document = editor.document
      document.replaceString(document.getLineStartOffset(intervalToReplace.lines.first),
                             document.getLineEndOffset(intervalToReplace.lines.last), newCellText)
      // The new text may parse into several cells; that many intervals are returned, starting at
      // the replaced ordinal.
      val count = JupyterCellLinesProvider.parse(newCellText).size
      // Read after the replacement, so these are the intervals of the new text.
      return cellLines.intervals.subList(intervalToReplace.ordinal, intervalToReplace.ordinal + count)
    }

    /**
     * Turns each selected cell into the kind [langData]: the first converter that takes the cell does it, otherwise
     * the marker changes and the source stays.
     */
    fun convertCells(editor: EditorImpl, cellLines: NotebookCellLines, cellSelectionModel: NotebookCellSelectionModel, langData: JupyterLangData) {
      // In a non-Jupyter editor nothing is converted.
      val editHelper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return
      val document = editor.document
      // Bottom to top, so replacing a cell does not shift the ordinals of the cells still to do.
      for (ordinal in cellSelectionModel.selectedCells.map { it.ordinal }.sortedDescending()) {
        // An ordinal that is no longer in range is skipped.
        val interval = cellLines.intervals.getOrNull(ordinal) ?: continue
        val task = NotebookCellConverterTask(editor, interval, langData, cellLines, editHelper)
        // Converters are asked in order; the first that returns true handles the cell and the rest
        // are skipped.
        if (EP_NAME.extensionList.any { it.convertCell(task) }) continue
        // The first line is the cell's marker, so the source starts on the next line; a one-line
        // cell has an empty source.
        val source = if (interval.lines.last == interval.lines.first) ""
        else document.text.substring(document.getLineStartOffset(interval.lines.first + 1), document.getLineEndOffset(interval.lines.last))
        // A kind the helper cannot build leaves the cell unchanged.
        val newText = editHelper.makeCell(source, langData.cellType, langData.marker) ?: continue
        replaceCellWithUndoSupport(editor, newText, interval, cellLines)
      }
    }
  }
}
