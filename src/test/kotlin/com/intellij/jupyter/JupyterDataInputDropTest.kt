/*
 * Tests how files dropped on a notebook become data-input cells. Drops go through the project's
 * FileDropManager service. Table files such as .csv, .tsv and .xlsx become data-input cells after
 * the cell under the caret and are run, while other files and folders open in editor tabs. Other
 * tests drop on a cell's toolbar panel or edit the document text directly, then check that each
 * data-input cell's file metadata stays with its own cell. files() wraps files as a drag payload
 * for the toolbar panel.
 */
package com.intellij.jupyter

import com.intellij.ide.dnd.DnDEvent
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputCellMetadata
import com.intellij.jupyter.core.jupyter.data.input.JupyterDnDToolbarPanel
import com.intellij.jupyter.core.jupyter.data.input.dataInputMetadata
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.launcher.Host
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.FileDropManager
import com.intellij.openapi.fileEditor.FileEditorManager
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Dropping table files on a notebook. */
class JupyterDataInputDropTest {
  @Test
  fun `dropped table files become data-input cells after the cell under the caret and run, other files open in tabs`(@TempDir dir: Path) {
    // Three cells joined by joinToString's default comma separator: two code cells and a markdown
    // cell.
    val nb = JupyterTestNotebooks(dir, listOf(JupyterTestNotebooks.code("w = 0"), JupyterTestNotebooks.code("x = 1"), JupyterTestNotebooks.markdown("# End")).joinToString())
    // Moves the caret into the second code cell, which decides where dropped table files go.
    nb.editor.caretModel.moveToOffset(nb.editor.document.text.indexOf("x = 1"))
    // The file sits in a subdirectory and its name contains a space; the variable name becomes
    // df_sales_2024, so the space and the digits become part of a valid identifier.
    val sales = Files.writeString(dir.resolve("data/sales 2024.csv").also { Files.createDirectories(it.parent) }, "a,b\n1,2\n").toFile()
    val notes = Files.writeString(dir.resolve("notes.txt"), "n").toFile()
    val executed = mutableListOf<Triple<Int, String, JupyterExecutionStatus>>()
    // Records every execution event as ordinal, code and status, so the test can check which cell
    // ran and with what code.
    nb.project.messageBus.connect().subscribe(JupyterExecutionListener.TOPIC, JupyterExecutionListener { _, ordinal, code, status ->
      executed.add(Triple(ordinal, code, status))
    })

    // One drop of a table file and a plain text file; only the table file becomes a cell.
    runBlocking { nb.project.service<FileDropManager>().drop(nb.editor, listOf(sales, notes)) }

    val cells = nb.editor.notebookFile.notebook.computeCells()
    // The data-input cell is placed right after the caret's cell (ordinal 2), ahead of the
    // markdown cell.
    assertEquals(listOf(JupyterCellType.CODE, JupyterCellType.CODE, JupyterCellType.DATA_INPUT, JupyterCellType.MARKDOWN), cells.map { it.cellType })
    assertEquals(JupyterDataInputCellMetadata("data/sales 2024.csv", "df_sales_2024"), cells[2].dataInputMetadata)
    // The data-input cell's own source is empty; its read_csv code is derived from the metadata.
    assertEquals(listOf("w = 0", "x = 1", "", "# End"), cells.map { it.source })
    // Exactly one execution runs: the new cell, with code built from its relative path and
    // variable. Its status is NO_KERNEL because no server is set up, and a notification reports
    // that.
    assertEquals(Triple(2, "import pandas as pd\n\ndf_sales_2024 = pd.read_csv(\"data/sales 2024.csv\")\ndf_sales_2024", JupyterExecutionStatus.NO_KERNEL),
                 executed.single())
    assertTrue(Host.notifications.any { it.content.contains("no Jupyter server") })
    // The non-table file opens in an editor tab next to the notebook.
    assertEquals(listOf("nb.ipynb", "notes.txt"), FileEditorManager.getInstance(nb.project).openFiles.map { it.name })
  }

  @Test
  fun `a drop without table files is left to the other handlers, and the cell toolbar takes a dropped table file`(@TempDir dir: Path) {
    val nb = JupyterTestNotebooks(dir, JupyterTestNotebooks.code("x = 1"))
    val notes = Files.writeString(dir.resolve("notes.txt"), "n").toFile()
    // With no table file among them, the text file and the directory both open in tabs and the
    // notebook keeps its single cell.
    runBlocking { nb.project.service<FileDropManager>().drop(nb.editor, listOf(notes, dir.toFile())) }
    assertEquals(1, nb.editor.notebookFile.notebook.cells.size)
    assertEquals(listOf("nb.ipynb", "notes.txt", dir.fileName.toString()), FileEditorManager.getInstance(nb.project).openFiles.map { it.name })

    // An empty .xlsx file still counts as a table file.
    val sheet = Files.writeString(dir.resolve("sheet.xlsx"), "").toFile()
    nb.editor.document.insertString(nb.editor.document.textLength, "\n#%% data_input\n")
    val interval = NotebookCellLines.get(nb.editor).intervals[1]
    val panel = JupyterDnDToolbarPanel(nb.editor, EditorCell(interval))
    // A drag carrying both files makes update return false while marking the drop possible; a drag
    // with only the text file makes update return true.
    val drag = DnDEvent(files(notes, sheet))
    assertFalse(panel.update(drag))
    assertTrue(drag.isDropPossible)
    assertTrue(panel.update(DnDEvent(files(notes))))
    // The drop takes sheet.xlsx as the cell's file and skips the text file.
    panel.drop(drag)
    assertEquals("sheet.xlsx", nb.editor.notebookFile.notebook.getCell(1).dataInputMetadata?.notebookRelativedFilePath)
    // After the drop the primary selection is cell 0, not the data-input cell.
    assertEquals(0, nb.editor.getCellSelectionModel()!!.primarySelectedCell.ordinal)
  }

  @Test
  fun `a data-input cell put in before an equal one, or deleted before it, leaves the other one's file`(@TempDir dir: Path) {
    // A code cell whose source is exactly the generated read_csv code and whose metadata names the
    // same file loads as a data-input cell.
    val sales = JupyterTestNotebooks.code("import pandas as pd\n\ndf_sales = pd.read_csv(\"data/sales.csv\")\ndf_sales",
                                          """{"import_data_from_file": {"file_name": "data/sales.csv", "variable_name": "df_sales"}}""")
    val nb = JupyterTestNotebooks(dir, JupyterTestNotebooks.code("x = 1") + "," + sales)
    nb.editor.caretModel.moveToOffset(nb.editor.document.text.indexOf("x = 1"))
    val people = Files.writeString(dir.resolve("people.tsv"), "a\tb\n").toFile()
    // The dropped file's cell goes in between x = 1 and the sales cell, and the sales cell keeps
    // its own file rather than taking the one now at its old position.
    runBlocking { nb.project.service<FileDropManager>().drop(nb.editor, listOf(people)) }
    val notebook = nb.editor.notebookFile.notebook
    assertEquals(listOf("people.tsv", "data/sales.csv"), notebook.cells.drop(1).map { it.dataInputMetadata?.notebookRelativedFilePath })

    val document = nb.editor.document
    // Takes the first line of the sales cell and deletes the two lines above it, which are the
    // marker and empty body of the people.tsv cell; the sales cell keeps its file.
    val second = NotebookCellLines.get(nb.editor).intervals[2].lines.first
    document.replaceString(document.getLineStartOffset(second - 2), document.getLineStartOffset(second), "")
    assertEquals(listOf(null, "data/sales.csv"), notebook.cells.map { it.dataInputMetadata?.notebookRelativedFilePath })
  }

  @Test
  fun `a data-input cell keeps its file when the cell after it is deleted or a marker is typed on its last line`(@TempDir dir: Path) {
    // Builds a code cell with generated read_csv code and matching metadata, which loads as a
    // data-input cell.
    fun input(name: String, variable: String) = JupyterTestNotebooks.code("import pandas as pd\n\n$variable = pd.read_csv(\"$name\")\n$variable",
                                                                          """{"import_data_from_file": {"file_name": "$name", "variable_name": "$variable"}}""")
    val nb = JupyterTestNotebooks(dir, listOf(JupyterTestNotebooks.code("x = 1"), input("data/sales.csv", "df_sales"), input("regions.csv", "df_regions")).joinToString())
    val document = nb.editor.document
    val notebook = nb.editor.notebookFile.notebook
    // Deletes everything from the last cell's first line to the end of the document, leaving the
    // sales cell with its file.
    document.replaceString(document.getLineStartOffset(NotebookCellLines.get(nb.editor).intervals[2].lines.first), document.textLength, "")
    assertEquals(listOf(null, "data/sales.csv"), notebook.cells.map { it.dataInputMetadata?.notebookRelativedFilePath })

    // Types the three marker characters one at a time on the last line; the partial markers in
    // between must not move the sales file, and the new cell gets none.
    val last = document.getLineStartOffset(document.lineCount - 1)
    "#%%".forEachIndexed { i, c -> document.insertString(last + i, c.toString()) }
    assertEquals(listOf(null, "data/sales.csv", null), notebook.cells.map { it.dataInputMetadata?.notebookRelativedFilePath })
  }

  @Test
  fun `a cell keeps its file when an edit on its marker line leaves that line's kind, unless the edit changes the kind`(@TempDir dir: Path) {
    val sales = JupyterTestNotebooks.code("import pandas as pd\n\ndf_sales = pd.read_csv(\"data/sales.csv\")\ndf_sales",
                                          """{"import_data_from_file": {"file_name": "data/sales.csv", "variable_name": "df_sales"}}""")
    val nb = JupyterTestNotebooks(dir, JupyterTestNotebooks.code("x = 1") + "," + sales)
    val document = nb.editor.document
    val notebook = nb.editor.notebookFile.notebook
    // End offset of the sales cell's marker line; the edits that follow add and then remove text
    // there without changing the line's kind.
    val markerEnd = document.getLineEndOffset(NotebookCellLines.get(nb.editor).intervals[1].lines.first)
    document.insertString(markerEnd, "\n")
    document.replaceString(markerEnd, document.textLength, "")
    document.insertString(markerEnd, " ")
    document.replaceString(markerEnd, markerEnd + 1, "")
    assertEquals(listOf(null, "data/sales.csv"), notebook.cells.map { it.dataInputMetadata?.notebookRelativedFilePath })

    // Appending " md" to the first marker line changes only that cell's kind, to markdown; the
    // next cell stays a data-input cell.
    document.insertString(document.getLineEndOffset(0), " md")
    assertEquals(listOf(JupyterCellType.MARKDOWN, JupyterCellType.DATA_INPUT), notebook.cells.map { it.cellType })
  }

  @Test
  fun `a drop on a notebook with no cells adds a data-input cell with its file`(@TempDir dir: Path) {
    // An empty string gives a notebook with no cells; the drop then creates the only cell.
    val nb = JupyterTestNotebooks(dir, "")
    val people = Files.writeString(dir.resolve("people.tsv"), "a\tb\n").toFile()
    runBlocking { nb.project.service<FileDropManager>().drop(nb.editor, listOf(people)) }
    assertEquals(listOf("people.tsv"), nb.editor.notebookFile.notebook.cells.map { it.dataInputMetadata?.notebookRelativedFilePath })
  }

  /**
   * A drag payload offering only the Java file-list flavor, returning the given files as a list.
   */
  private fun files(vararg files: File) = object : Transferable {
    override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
    override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
    override fun getTransferData(flavor: DataFlavor): Any = files.toList()
  }
}
