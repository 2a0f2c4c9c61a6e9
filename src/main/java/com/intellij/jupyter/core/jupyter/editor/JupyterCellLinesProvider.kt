package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Document
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Cell lines of a notebook document. Every cell starts with a marker line, "#%%" followed by the kind of a
 * non-code cell ("#%% md", "#%% data_input"), and its source follows on the next lines.
 *
 * The notebook model is kept in step with the document: after an edit, cells outside the changed lines keep their
 * objects (and metadata); changed cells keep theirs when the count and kinds stay, and are created anew otherwise.
 */
class JupyterCellLinesProvider(private val document: Document, private val notebook: JupyterNotebook) : NotebookCellLines {
  private var syncedText: String = document.text
  private var syncedIntervals: List<NotebookCellLines.Interval> = parse(syncedText)

  override val intervals: List<NotebookCellLines.Interval>
    get() = syncedIntervals

  init {
    document.addDocumentListener { sync(it.offset, it.oldLength) }
  }

  /** Brings the notebook cells in line with the current document text, which changed [oldLength] characters at [offset]. */
  private fun sync(offset: Int, oldLength: Int) {
    val text = document.text
    if (text == syncedText) return
    val newIntervals = parse(text)
    reconcile(syncedText.split("\n"), syncedIntervals, text.split("\n"), newIntervals, text,
              firstLineFrom(syncedText, offset), firstLineFrom(syncedText, offset + oldLength))
    syncedText = text
    syncedIntervals = newIntervals
  }

  /**
   * Pairs the cells before the changed lines ([changeStart] until [changeEnd] of the old text) and those after them
   * with their old objects, by place: equal cells are told apart by where the document changed.
   */
  private fun reconcile(
    oldLines: List<String>, old: List<NotebookCellLines.Interval>,
    newLines: List<String>, new: List<NotebookCellLines.Interval>, text: String,
    changeStart: Int, changeEnd: Int,
  ) {
    val shift = newLines.size - oldLines.size
    var front = 0
    while (front < old.size && front < new.size && old[front].lines.first < changeStart && old[front].lines == new[front].lines &&
           old[front].lines.all { oldLines[it] == newLines[it] }) {
      front++
    }
    var back = 0
    while (back < old.size - front && back < new.size - front) {
      val o = old[old.size - 1 - back]
      val n = new[new.size - 1 - back]
      if (o.lines.first < changeEnd || n.lines.first != o.lines.first + shift || n.lines.last != o.lines.last + shift) break
      if (!o.lines.all { oldLines[it] == newLines[it + shift] }) break
      back++
    }
    val oldMiddle = old.subList(front, old.size - back)
    val newMiddle = new.subList(front, new.size - back)
    val sameKinds = oldMiddle.size == newMiddle.size &&
                    oldMiddle.indices.all { markerOf(oldLines, oldMiddle[it]) == markerOf(newLines, newMiddle[it]) }
    if (sameKinds) {
      for ((i, interval) in newMiddle.withIndex()) {
        notebook.getCell(front + i).source = sourceOf(newLines, interval)
      }
    }
    else {
      repeat(oldMiddle.size) { notebook.cells.removeAt(front) }
      notebook.cells.addAll(front, newMiddle.map { cellOf(newLines, it) })
    }
    check(notebook.cells.size == new.size) { "Notebook and document disagree on the cell count of $text" }
  }

  companion object {
    private const val MARKER = "#%%"

    fun textOf(notebook: JupyterNotebook): String = notebook.cells.joinToString("\n") {
      val data = JupyterLangData.getByJupyterCellType(it.cellType)
      EditHelper.makeCell(it.source, data.cellType, data.marker)!!
    }

    fun parse(text: String): List<NotebookCellLines.Interval> {
      if (text.isEmpty()) return emptyList()
      val lines = text.split("\n")
      val starts = lines.indices.filter { it == 0 || lines[it].startsWith(MARKER) }
      return starts.mapIndexed { ordinal, start ->
        val end = if (ordinal + 1 < starts.size) starts[ordinal + 1] - 1 else lines.size - 1
        val data = JupyterLangData.getByMarker(markerOf(lines[start]))
        NotebookCellLines.Interval(ordinal, data.cellType, start..end, data.jupyterCellType)
      }
    }

    /** The first line of [text] that starts at or after [offset]. */
    private fun firstLineFrom(text: String, offset: Int): Int =
      text.take(offset).count { it == '\n' } + if (offset == 0 || text[offset - 1] == '\n') 0 else 1

    private fun markerOf(line: String): String? =
      if (line.startsWith(MARKER)) line.removePrefix(MARKER).trim().ifEmpty { null } else null

    private fun markerOf(lines: List<String>, interval: NotebookCellLines.Interval) = markerOf(lines[interval.lines.first])

    private fun sourceOf(lines: List<String>, interval: NotebookCellLines.Interval): String {
      val first = if (lines[interval.lines.first].startsWith(MARKER)) interval.lines.first + 1 else interval.lines.first
      return lines.subList(first, interval.lines.last + 1).joinToString("\n")
    }

    private fun cellOf(lines: List<String>, interval: NotebookCellLines.Interval) =
      JupyterCell(JupyterLangData.getByMarker(markerOf(lines, interval)).jupyterCellType, sourceOf(lines, interval))
  }

  object EditHelper : NotebookCellLinesEditHelper {
    override fun makeCell(text: String, type: NotebookCellLines.CellType, marker: String?): String? {
      val kind = marker ?: when (type) {
        NotebookCellLines.CellType.CODE -> null
        NotebookCellLines.CellType.MARKDOWN -> "md"
        NotebookCellLines.CellType.RAW -> "raw"
      }
      return (if (kind == null) MARKER else "$MARKER $kind") + "\n" + text
    }
  }

  object Util {
    /** The Jupyter kind of the cell; cell lines from other providers fall back to their plain type. */
    val NotebookCellLines.Interval.jupyterCellType: JupyterCellType
      get() = data as? JupyterCellType ?: when (type) {
        NotebookCellLines.CellType.CODE -> JupyterCellType.CODE
        NotebookCellLines.CellType.MARKDOWN -> JupyterCellType.MARKDOWN
        NotebookCellLines.CellType.RAW -> JupyterCellType.RAW
      }
  }
}
