/*
 * Tests how data-input cells are saved and loaded, how their file paths resolve, and how trimPath
 * shortens paths. On load, a code cell whose source is exactly the generated read_csv code and
 * whose metadata names that file becomes a data-input cell with empty source. A %%sql cell with
 * table metadata becomes a data-input cell showing the SQL body. On save every cell is written as
 * a code cell, and data-input cells get their generated code or an SQL comment back. The path and
 * trimPath tests are plain input-to-output checks.
 */
package com.intellij.jupyter

import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputCellMetadata
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputSelectPopupAction.Companion.trimPath
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputTableMetadata
import com.intellij.jupyter.core.jupyter.data.input.dataInputMetadata
import com.intellij.jupyter.core.jupyter.data.input.dataInputTableMetadata
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import com.intellij.openapi.fileEditor.FileEditorManager
import java.nio.file.Files
import java.nio.file.Path

/** Data-input cells on save and load, their file paths, and shortened paths. */
class JupyterDataInputSaveLoadTest {
  /**
   * The exact code the loader expects for a.csv read into df; any other text makes the cell
   * ordinary code.
   */
  private val generated = "import pandas as pd\n\ndf = pd.read_csv(\"a.csv\")\ndf"
  private val meta = """{"import_data_from_file": {"file_name": "a.csv", "variable_name": "df"}}"""

  @Test
  fun `saved cells hold the generated code or an sql prefix, and come back as data-input cells on load`(@TempDir dir: Path) {
    val nb = JupyterTestNotebooks(dir, listOf(
      JupyterTestNotebooks.code(generated, meta),
      JupyterTestNotebooks.code("$generated\nprint(df)", meta),
      JupyterTestNotebooks.code("%%sql\nSELECT 1", """{"import_data_from_table": {"table_name": "t"}}"""),
    ).joinToString())
    val notebookFile = nb.editor.notebookFile
    val cells = notebookFile.notebook.cells
    // Only exact matches become data-input cells: the second cell adds a print, so it stays code
    // with its metadata dropped.
    assertEquals(listOf(JupyterCellType.DATA_INPUT, JupyterCellType.CODE, JupyterCellType.DATA_INPUT), cells.map { it.cellType })
    assertEquals(listOf("", "$generated\nprint(df)", "SELECT 1"), cells.map { it.source })
    assertNull(cells[1].dataInputMetadata, "edited code loses its data-input metadata")

    // Appends an empty data-input cell and a plain SQL cell without table metadata.
    nb.editor.document.insertString(nb.editor.document.textLength, "\n#%% data_input\n\n#%% sql\nSELECT 2")
    notebookFile.notebook.getCell(3).dataInputTableMetadata = JupyterDataInputTableMetadata("orders", null)
    FileEditorManager.getInstance(nb.project).saveAll()
    val saved = Files.readString(nb.notebookPath)
    // The regex matches the saved JSON's spaced "cell_type" : form; every saved cell is of type
    // code.
    assertEquals(listOf("code"), Regex("\"cell_type\" : \"(\\w+)\"").findAll(saved).map { it.groupValues[1] }.distinct().toList())
    val reloaded = com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookJson.read(saved)
    val savedCells = com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookJson.mapper.readTree(saved)["cells"]
    // Each data-input cell saves its generated source: file cells their pandas code, table cells
    // %%sql followed by a commented SELECT on the table, so the earlier SELECT 1 is not saved. The
    // plain SQL cell keeps its text after %%sql.
    assertEquals(listOf(generated, "$generated\nprint(df)", "%%sql\n# SELECT * FROM t", "%%sql\n# SELECT * FROM orders", "%%sql\nSELECT 2"),
                 savedCells.map { c -> c["source"].joinToString("") { it.asText() } })
    // Metadata is written compactly, and a table without a database is written with only
    // table_name.
    assertEquals("""{"file_name":"a.csv","variable_name":"df"}""", savedCells[0]["metadata"]["import_data_from_file"].toString())
    assertEquals("""{"table_name":"orders"}""", savedCells[3]["metadata"]["import_data_from_table"].toString())
    // The plain SQL cell is saved with an outputs array and an execution_count key, as a code
    // cell.
    assertEquals(listOf(true, true), listOf(savedCells[4]["outputs"].isArray, savedCells[4].has("execution_count")))
    // Reloading the saved text restores every kind; the %%sql cell without table metadata loads as
    // SQL, not data input.
    assertEquals(listOf(JupyterCellType.DATA_INPUT, JupyterCellType.CODE, JupyterCellType.DATA_INPUT, JupyterCellType.DATA_INPUT, JupyterCellType.SQL),
                 reloaded.cells.map { it.cellType })
    assertEquals("SELECT 2", reloaded.getCell(4).source)
    assertEquals(JupyterDataInputCellMetadata("a.csv", "df"), reloaded.getCell(0).dataInputMetadata)
  }

  @Test
  fun `file paths resolve from absolute, home and notebook-relative forms`() {
    val notebook = Path.of("/w/nb/nb.ipynb")
    // An absolute path is used as is, a leading ~ resolves under user.home, and any other path
    // resolves against the notebook's directory; default metadata has no path and gives null.
    assertEquals(Path.of("/data/a.csv"), JupyterDataInputCellMetadata("/data/a.csv", null).getFilePath(notebook))
    assertEquals(Path.of(System.getProperty("user.home"), "d/a.csv"), JupyterDataInputCellMetadata("~/d/a.csv", null).getFilePath(notebook))
    assertEquals(Path.of("/w/nb/data/a.csv"), JupyterDataInputCellMetadata("data/a.csv", null).getFilePath(notebook))
    assertNull(JupyterDataInputCellMetadata.default.getFilePath(notebook))
  }

  @Test
  fun `trimPath keeps the first and last segments and as many middle ones as fit`() {
    // A path that fits within the limit is returned unchanged (10 characters against 20).
    assertEquals("/a/b/c.csv", "/a/b/c.csv".trimPath(20, '/'))
    // Middle segments are added while they fit: "/home/user/.../c.csv" is 20 characters, and
    // adding "projects/" would make 29, which exceeds 22.
    assertEquals("/home/user/.../c.csv", "/home/user/projects/data/c.csv".trimPath(22, '/'))
    // With a limit of 16, "/home/.../c.csv" uses 15 characters; keeping user/ too would make 20.
    assertEquals("/home/.../c.csv", "/home/user/projects/data/c.csv".trimPath(16, '/'))
    // With no separator the string is cut to the limit, 6 characters plus "...", 9 in all.
    assertEquals("averyl...", "averylongfilename.csv".trimPath(9, '/'))
    // The first and last segments are kept even when together they exceed the limit.
    assertEquals("/verylongfirst/.../verylonglast.csv", "/verylongfirst/x/verylonglast.csv".trimPath(10, '/'))
    // A limit of 3 with the default separator throws IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { "abc".trimPath(3) }
  }
}
