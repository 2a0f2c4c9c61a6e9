/*
 * Checks the data-science table layer against a scripted provider and a kernel that reads CSV
 * files. NestedProvider serves slices of an in-memory table and makes up rows for any variable
 * whose name starts with "nested". It builds sort and nested-table expressions as plain strings,
 * so tests can compare them, records each load that succeeds, and rejects chunks wider than a
 * limit. The retriever helper wraps that provider over a two-column frame whose second column
 * holds nested tables. The remaining tests open CSV files through the kernel and check rows,
 * columns and expressions after filters, sorts and setting changes, resetting global settings and
 * registry values in finally blocks.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.DynamicNestedTable
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataRequest
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.NestedTablesDataGridModel
import com.intellij.launcher.Host
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.examples.tables.CsvOutputPanel
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DSTableOutputData
import com.intellij.scientific.tables.api.DSTableText
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.api.FilterExpression
import com.intellij.scientific.tables.api.TableCommand
import com.intellij.scientific.tables.api.TableCommandCodeProvider
import com.intellij.scientific.tables.settings.DSTablesSettingsState
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.run.ui.DataAccessType
import com.intellij.database.run.ui.DataGridRequestPlace
import com.intellij.database.run.ui.table.TableResultView
import com.intellij.examples.tables.CsvKernel
import com.intellij.examples.tables.OpenCsvAsTableAction
import com.intellij.scientific.tables.api.NestedTableDataProvider
import com.intellij.scientific.tables.dump.NestedTableAwareDataProducer
import com.intellij.scientific.tables.editor.DSTableFileEditor
import com.intellij.scientific.tables.panel.DSTableProviderImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import javax.swing.RowSorter
import javax.swing.SortOrder

/** Rules the table jobs rest on: chunking, nested-table navigation and dumps, opening a table in a tab. */
class DSTablesRulesTest {
  /** A kernel's provider over [table], whose cells in column 1 are nested tables of [nested] rows; it records what it ran. */
  private class NestedProvider(private val table: List<List<Any?>>, private val nested: Int, private val rateLimitBelow: Int = 0) : NestedTableDataProvider {
    /**
     * Holds the (variable, start, end) of each load that returned; a rejected chunk throws before
     * it is added.
     */
    val loads = mutableListOf<Triple<String, Int, Int>>()
    override val type = DSTableDataType.EXTERNAL
    /**
     * The static and frame-info paths call error(), so a test that reaches them fails.
     */
    override fun parseStaticTableToFrameInfo(text: String) = error("static")
    override fun parseStaticTableToTableData(dataId: DataId, table: String) = error("static")
    override fun loadDynamicTableDataFrameInfo(commandExecutor: DSTableCommandExecutor, tableVariable: String, textTableOutput: String) = error("info")
    override fun loadDynamicTableData(commandExecutor: DSTableCommandExecutor, dataId: DataId, tableVariable: String, format: String?, start: Int, end: Int): DSTableRawData {
      // A limit of 0 turns rate limiting off; with a limit of 2, a 0..4 chunk throws and a 0..2
      // chunk passes.
      if (end - start > rateLimitBelow && rateLimitBelow > 0) throw DSTableRateExceededException(DSTableRateExceededException.EXCEPTION_MESSAGE_TITLE)
      loads.add(Triple(tableVariable, start, end))
      // Nested variables return rows "n<start>" up to "n<end-1>" in one column; other variables
      // slice the table, and subList throws if end runs past its size.
      val rows = if (tableVariable.startsWith("nested")) (start until end).map { listOf("n$it") } else table.subList(start, end)
      // Transposes rows into columns: [[0,"a"],[1,"b"]] becomes [[0,1],["a","b"]]; an empty slice
      // yields no columns.
      return DSTableRawData(dataId, rows.firstOrNull()?.indices?.map { c -> rows.map { it[c] } } ?: emptyList())
    }
    /**
     * With no keys the expression stays unchanged; otherwise it becomes, for example, "sort(df, id
     * DESCENDING)", using the column name and the SortOrder name.
     */
    override fun getSortingCommand(tableVariable: String, sortKeys: List<RowSorter.SortKey>, columns: List<String>, indexColumnWidth: Int) =
      if (sortKeys.isEmpty()) tableVariable else "sort($tableVariable, ${sortKeys.joinToString { "${columns[it.column]} ${it.sortOrder}" }})"
    /**
     * Filters are ignored, so the expression stays the bare variable.
     */
    override fun getFilteringCommand(tableVariable: String, filters: FilterExpression?, tableColumnsNumber: Int) = tableVariable
    override fun isFallbackToStaticTableSupported() = false
    /**
     * Each step of the path is written as row:column, for example "nested(df, 0:1)".
     */
    override fun getNestedTableCommand(tableVariable: String, path: List<NestedTablesDataGridModel.NestedTableCellCoordinate>) =
      "nested($tableVariable, ${path.joinToString { "${it.rowNum}:${it.columnNum}" }})"
  }

  /**
   * A nested table with one object column "v" that is given a count of rows but an empty list.
   */
  private fun nestedCell(rows: Int) = DynamicNestedTable(listOf("v"), listOf("object"), ColumnTreeNode("", 0, 0, listOf(ColumnTreeNode("v", 0, 0, mutableListOf()))), emptyList(), rows)

  /**
   * Wraps the provider over variable "df" with columns id (int64) and items (object) and the given
   * row count.
   */
  private fun retriever(project: com.intellij.launcher.HostProject, provider: NestedProvider, rows: Int) = NestedTableDataRetrieverFromDataSource(
    DataId(), DSTableDataManager.getInstance(project), "df", provider, com.intellij.examples.tables.CsvKernel(),
    DSDataFrameInfo(rows, 0, listOf("id", "items"), listOf("int64", "object"), tableType = DSTableDataType.EXTERNAL), CsvOutputPanel(), true)

  @Test
  fun `nested navigation replays each level's sorting into the expression, and leaving a level drops its sorting`(@TempDir dir: Path) {
    val project = Host.openProject(dir)
    val provider = NestedProvider(listOf(listOf(1, nestedCell(3))), 3)
    val top = retriever(project, provider, 1).sortAndFilterBy(listOf(RowSorter.SortKey(0, SortOrder.DESCENDING)), null)
    val row = DataConsumer.Row.create(0, arrayOf(1, nestedCell(3)))
    val column = object : GridColumn {
      override fun getColumnNumber() = 1
      override fun getType() = java.sql.Types.OTHER
      override fun getName() = "items"
      override fun getTypeName() = "object"
    }
    val inner = top.enterNestedTable(NestedTablesDataGridModel.NestedTableCellCoordinate(row, column), nestedCell(3))
      .sortAndFilterBy(listOf(RowSorter.SortKey(0, SortOrder.ASCENDING)), null)
    // The nested expression wraps the top level's sorted expression, cell 0:1, and then this
    // level's own sort.
    assertEquals("sort(nested(sort(df, id DESCENDING), 0:1), v ASCENDING)", inner.currentTableExpression)
    // The row count comes from the nested cell, 3.
    assertEquals(3, inner.nRows)
    // Leaving one level goes back to the top expression with its own sort, and the inner sort is
    // dropped.
    assertEquals("sort(df, id DESCENDING)", inner.exitNestedTable(1).currentTableExpression)
    // The initial expression stays the bare variable, whatever the sorting.
    assertEquals("df", inner.topLevelInitExpression)
  }

  @Test
  fun `a dump loads the rows of partly loaded nested tables, and a rate-limited kernel gets ever smaller chunks`(@TempDir dir: Path) {
    val project = Host.openProject(dir)
    // Four rows, each with a two-row nested cell; with chunkSize 4, the first four-row request
    // exceeds the limit of 2 and throws.
    val provider = NestedProvider((0 until 4).map { listOf(it, nestedCell(2)) }, 2, rateLimitBelow = 2)
    val retriever = retriever(project, provider, 4)
    retriever.chunkSize = 4
    val rows = mutableListOf<GridRow>()
    val request = object : GridDataRequest, DataConsumer {
      val done = GridDataRequest.Promise()
      override fun getPromise() = done
      override fun setColumns(context: GridDataRequest.Context, columns: Array<out GridColumn>) = Unit
      override fun addRows(context: GridDataRequest.Context, rows0: MutableList<out GridRow>) { rows.addAll(rows0) }
      override fun afterLastRowAdded(context: GridDataRequest.Context, total: Int) = Unit
    }
    NestedTableAwareDataProducer(retriever).processRequest(request)
    // The request must still finish without error after the rejected chunk.
    assertTrue(request.done.isDone && request.done.error == null)
    assertEquals(listOf(0, 1, 2, 3), rows.map { it.getValue(0) })
    // Row 2's nested table carries its loaded rows n0 and n1, not only its count.
    assertEquals(listOf("n0", "n1"), (rows[2].getValue(1) as DynamicNestedTable).rows.map { it.getValue(0) })
    // Every recorded load of the top table spans at most 2 rows.
    assertTrue(provider.loads.filter { it.first == "df" }.all { it.third - it.second <= 2 }, "${provider.loads}")
  }

  @Test
  fun `a Kotlin data frame table opens in an editor tab of its own, which shows its rows`(@TempDir dir: Path) {
    val project = Host.openProject(dir)
    val provider = NestedProvider((0 until 3).map { listOf(it, "x$it") }, 0)
    val panel = CsvOutputPanel()
    val table = DSTableProviderImpl.createTable(project, panel, false, DSTableDataType.KOTLIN_DATAFRAME, true)
    val retriever = DSTableDataRetrieverFromDataSourceImpl(DataId(), DSTableDataManager.getInstance(project), "df", provider,
                                                           com.intellij.examples.tables.CsvKernel(),
                                                           DSDataFrameInfo(3, 0, listOf("id", "name"), listOf("int64", "object"), "3x2", DSTableDataType.KOTLIN_DATAFRAME),
                                                           panel, true)
    // The fetch is started on the event thread.
    javax.swing.SwingUtilities.invokeAndWait { table.fetchData(retriever, false) }
    table.awaitRows(3)
    // Lets the action's data context resolve DS_TABLE_DATA_KEY to this table.
    com.intellij.openapi.actionSystem.UiDataProvider.wrapComponent(table.component) { it[com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY] = table }
    assertTrue(runOnEdt("DS.Tables.OpenInNewTab", table.dataContext(project)).presentation.isEnabled)
    // single() fails unless the action opened exactly one table editor.
    val editor = FileEditorManager.getInstance(project).openFiles.map { FileEditorManager.getInstance(project).getEditor(it) }.filterIsInstance<DSTableFileEditor>().single()
    assertEquals("Out", editor.getName())
    // The new tab shows the same three rows.
    assertEquals(listOf(listOf(0, "x0"), listOf(1, "x1"), listOf(2, "x2")), editor.table.awaitRows(3))
  }

  @Test
  fun `a filter whose load fails brings back the previous table with every row of its page`(@TempDir dir: Path) {
    val project = Host.openProject(dir)
    val file = peopleCsv(dir, 130)
    val csv = CsvKernel()
    val kernel = object : DSTableCommandExecutor by csv {
      // Any command whose code contains a filter step throws before it reaches the CSV kernel, so
      // the filtered load always fails.
      override fun executeCommand(tableCommand: TableCommand, tableCommandCodeProvider: TableCommandCodeProvider): String =
        tableCommandCodeProvider.getCommandCode(tableCommand).also { if ("\nfilter " in it) throw DSTableDataException("no such filter") }
          .let { csv.executeCommand(it) }
    }
    val panel = CsvOutputPanel()
    // The first 21 lines of the file become the static preview text.
    val head = Files.readAllLines(file).take(21).joinToString("\n")
    DSTableDataManager.getInstance(project).addNewTableData(
      project, kernel, DSTableOutputData(file.toString(), "people.csv", DSTableText(head, head), DSTableDataType.GENERIC_TABLE), panel, true)
    val table = tableOf(panel)
    // Waits for the first page of 100 rows out of 130.
    table.awaitRows(100)
    SwingUtilities.invokeAndWait {
      (table.grid.dataHookup as DSDataHookUp).dsFilteringModel.setFilters(FilterExpression.SingleExpression("city", FilterComparisonType.EQUALS, "Oslo"))
      // Sets the filter and reloads the first page on the event thread; the reload is the load
      // that fails.
      table.grid.dataHookup.loader.loadFirstPage(GridRequestSource(DataGridRequestPlace(table.grid)))
    }
    // The exception's message is shown as a notification.
    waitFor("the failure") { Host.notifications.any { it.content == "no such filter" } }
    // After the failure, the table again shows the full first page, P0 to P99.
    assertEquals((0 until 100).map { "P$it" }, table.awaitRows(100).map { it[0] })
    // The expression goes back to the unfiltered file path.
    assertEquals(file.toString(), table.tableDataRetrieverFromDataSource?.currentTableExpression)
  }

  @Test
  fun `a column limit changed under an open table cuts the rows of its next load and their columns alike`(@TempDir dir: Path) {
    val project = Host.openProject(dir)
    // Header c0..c29 and three rows where cell (r, c) = r*100 + c; for example, row 1, column 5
    // holds 105.
    val file = Files.writeString(dir.resolve("wide.csv"), (0 until 4).joinToString("\n", postfix = "\n") { r ->
      (0 until 30).joinToString(",") { c -> if (r == 0) "c$c" else "${r * 100 + c}" } })
    val settings = DSTablesSettingsState.getInstance()
    settings.maxColumnCountToRender = 10
    try {
      val table = tableOf(OpenCsvAsTableAction.show(project, file, CsvKernel()))
      // With a limit of 10, column index 10 holds the "..." marker.
      assertEquals("...", table.awaitRows(3)[0][10])
      settings.maxColumnCountToRender = 20
      // Toggling the sort forces a reload, which picks up the new limit.
      SwingUtilities.invokeAndWait { (table.grid.resultView as TableResultView).toggleSorting(0, false) }
      // 20 kept columns plus the marker make 21.
      waitFor("21 columns") { table.grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).columnCount == 21 && table.rows().size == 3 }
      assertEquals((0 until 20).map { "c$it" } + "...", table.grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).columns.map { it.name })
      // The first row now runs from 100 to 119, followed by the marker.
      assertEquals((100 until 120).map { "$it" } + "...", table.rows()[0])
    }
    finally {
      // Resets the global limit to 1200 for later tests.
      settings.maxColumnCountToRender = 1200
    }
  }

  @Test
  fun `a filter that leaves fewer rows than the chunks asked for keeps the cut columns over its rows`(@TempDir dir: Path) {
    val project = Host.openProject(dir)
    // Six data rows, so their c0 values run from 100 to 600.
    val file = Files.writeString(dir.resolve("wide.csv"), (0 until 7).joinToString("\n", postfix = "\n") { r ->
      (0 until 30).joinToString(",") { c -> if (r == 0) "c$c" else "${r * 100 + c}" } })
    DSTablesSettingsState.getInstance().maxColumnCountToRender = 10
    // Chunks of 2 rows, so the filtered load asks for more rows than the filter leaves.
    Registry.get("ds.table.loading.max.chunk.size").setValue(2)
    try {
      val table = tableOf(OpenCsvAsTableAction.show(project, file, CsvKernel()))
      table.awaitRows(6)
      val source = GridRequestSource(DataGridRequestPlace(table.grid))
      SwingUtilities.invokeAndWait {
        (table.grid.dataHookup as DSDataHookUp).dsFilteringModel.setFilters(FilterExpression.SingleExpression("c0", FilterComparisonType.LESS, "300"))
        table.grid.dataHookup.loader.loadFirstPage(source)
      }
      // The load is done once the request's callback completes.
      waitFor("the filtered load") { source.actionCallback.isDone }
      assertEquals((0 until 10).map { "c$it" } + "...", table.grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).columns.map { it.name })
      // Both remaining rows keep their first 10 cells plus the marker.
      assertEquals(listOf((100 until 110).map { "$it" } + "...", (200 until 210).map { "$it" } + "..."), table.rows())
    }
    finally {
      DSTablesSettingsState.getInstance().maxColumnCountToRender = 1200
      // Restores the registry's default chunk size.
      Registry.get("ds.table.loading.max.chunk.size").resetToDefault()
    }
  }
}
