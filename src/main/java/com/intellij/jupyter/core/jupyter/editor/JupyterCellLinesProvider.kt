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
 * The notebook model is kept in step with the document: after an edit, every cell whose start line the edit left
 * whole keeps its object (and metadata).
 */
class JupyterCellLinesProvider(private val document: Document, private val notebook: JupyterNotebook) : NotebookCellLines {
  /**
   * The text the notebook cells last matched; reconcile reads old line offsets from it, so it
   * moves on only after the cells have.
   */
  private var syncedText: String = document.text
  private var syncedIntervals: List<NotebookCellLines.Interval> = parse(syncedText)

  override val intervals: List<NotebookCellLines.Interval>
    get() = syncedIntervals

  init {
    // Every document change brings the cells in line at once, and the changed range tells which
    // cells survive.
    document.addDocumentListener { sync(it.offset, it.oldLength) }
  }

  /** Brings the notebook cells in line with the current document text, which changed [oldLength] characters at [offset]. */
  private fun sync(offset: Int, oldLength: Int) {
    val text = document.text
    // A change that left the text as it was keeps every cell as it is.
    if (text == syncedText) return
    val newIntervals = parse(text)
    // Runs before syncedText and syncedIntervals are replaced, because it maps old cells through
    // the old text and intervals.
    reconcile(text, newIntervals, offset, oldLength)
    syncedText = text
    syncedIntervals = newIntervals
  }

  /**
   * A cell whose start line the change left whole keeps its object (and metadata), wherever the change moved it, also
   * where the change starts at the end of that line and leaves its text as it was, or starts after the line's first
   * character and leaves the kind that line reads as it was; cells starting on lines the change put in are created
   * anew, and those whose start line it took out are gone.
   */
  private fun reconcile(text: String, new: List<NotebookCellLines.Interval>, offset: Int, oldLength: Int) {
    val oldStarts = lineStarts(syncedText)
    val newStarts = lineStarts(text)
    val kept = HashMap<Int, JupyterCell>()
    for ((ordinal, interval) in syncedIntervals.withIndex()) {
      val start = oldStarts[interval.lines.first]
      // Offset of the newline ending the start line, or the text end for the last line; the line's
      // text is start until end.
      val end = oldStarts.getOrNull(interval.lines.first + 1)?.minus(1) ?: syncedText.length
      val moved = when {
        // The line ends before the change, or the change starts at its end and a newline or
        // nothing follows, so its text is unchanged.
        end < offset || end == offset && text.getOrElse(offset) { '\n' } == '\n' -> start
        offset in start + 1..end &&
          markerOf(syncedText.substring(start, end)) == markerOf(text.substring(start).substringBefore('\n')) -> start
        // The line lies wholly after the change and shifts by the length difference: 3 characters
        // inserted before it turn offset 40 into 43.
        start >= offset + oldLength -> start + text.length - syncedText.length
        else -> continue
      }
      // An offset that starts no line in the new text drops the cell.
      val line = newStarts.binarySearch(moved)
      // The ordinal indexes the notebook's cells, which match syncedIntervals one for one.
      if (line >= 0) kept[line] = notebook.getCell(ordinal)
    }
    val newLines = text.split("\n")
    val cells = new.map { interval ->
      kept[interval.lines.first]?.apply { source = sourceOf(newLines, interval) } ?: cellOf(newLines, interval)
    }
    // Replaced in place, so holders of the cells list see the new cells.
    notebook.cells.clear()
    notebook.cells.addAll(cells)
  }

  companion object {
    private const val MARKER = "#%%"

    /**
     * Example: a code cell "x = 1" and a markdown cell "# T" give "#%%\nx = 1\n#%% md\n# T".
     */
    fun textOf(notebook: JupyterNotebook): String = notebook.cells.joinToString("\n") {
      val data = JupyterLangData.getByJupyterCellType(it.cellType)
      // EditHelper.makeCell always returns a string, so the assertion holds.
      EditHelper.makeCell(it.source, data.cellType, data.marker)!!
    }

    fun parse(text: String): List<NotebookCellLines.Interval> {
      // Empty text has no cells; any other text has at least one.
      if (text.isEmpty()) return emptyList()
      val lines = text.split("\n")
      // The first line always opens a cell, so text above the first marker is a code cell; a
      // source line starting with "#%%" also opens one.
      val starts = lines.indices.filter { it == 0 || lines[it].startsWith(MARKER) }
      return starts.mapIndexed { ordinal, start ->
        val end = if (ordinal + 1 < starts.size) starts[ordinal + 1] - 1 else lines.size - 1
        val data = JupyterLangData.getByMarker(markerOf(lines[start]))
        NotebookCellLines.Interval(ordinal, data.cellType, start..end, data.jupyterCellType)
      }
    }

    /** The offset of each line of [text]. */
    private fun lineStarts(text: String): List<Int> = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

    /**
     * The trimmed word after "#%%": "#%%  md " gives "md"; a bare marker or any other line gives
     * null, which reads as code.
     */
    private fun markerOf(line: String): String? =
      if (line.startsWith(MARKER)) line.removePrefix(MARKER).trim().ifEmpty { null } else null

    private fun markerOf(lines: List<String>, interval: NotebookCellLines.Interval) = markerOf(lines[interval.lines.first])

    private fun sourceOf(lines: List<String>, interval: NotebookCellLines.Interval): String {
      // A first line without a marker belongs to the source; a cell holding only its marker line
      // has an empty source.
      val first = if (lines[interval.lines.first].startsWith(MARKER)) interval.lines.first + 1 else interval.lines.first
      return lines.subList(first, interval.lines.last + 1).joinToString("\n")
    }

    private fun cellOf(lines: List<String>, interval: NotebookCellLines.Interval) =
      JupyterCell(JupyterLangData.getByMarker(markerOf(lines, interval)).jupyterCellType, sourceOf(lines, interval))
  }

  object EditHelper : NotebookCellLinesEditHelper {
    override fun makeCell(text: String, type: NotebookCellLines.CellType, marker: String?): String? {
      // An explicit marker wins over the type.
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
