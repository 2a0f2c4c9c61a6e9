/*
 * Drives the data-table features end to end as the launcher runs them. Each test opens a project
 * in a temporary folder and shows a generated people CSV through the example kernel. It waits for
 * the grid to load, then runs actions or clicks Swing components on the event thread and checks
 * rows, popups, the chart, exports, settings and logged events. Kernel requests answer
 * asynchronously, so checks poll with waitFor or awaitRows instead of asserting at once. Registry
 * and settings values a test changes are reset in finally blocks.
 */
package com.intellij.scientific.tables

import com.intellij.charts.core.CHART_PAGE_DATA_KEY
import com.intellij.examples.tables.CsvKernel
import com.intellij.examples.tables.CsvOutputPanel
import com.intellij.examples.tables.OpenCsvAsTableAction
import com.intellij.ide.DataManager
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.launcher.Host
import com.intellij.notification.Notification
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.charts.panel.actions.ChartPagePanel
import com.intellij.scientific.tables.panel.filtering.DSFilterController
import com.intellij.scientific.tables.panel.filtering.DSFilterView
import com.intellij.scientific.tables.settings.DSTablesSettingsChangeListener
import com.intellij.scientific.tables.settings.DSTablesSettingsState
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBTextField
import com.intellij.database.run.ui.table.TableResultView
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.ContainerEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.SwingUtilities

/** The data tables' jobs, run the way the launcher runs them, on a CSV file through the example kernel. */
class DSTablesJobsTest {
  /**
   * Opens a project in dir, writes a people CSV of the given row count there and shows it through
   * the kernel. It returns the project, the output panel and the kernel, so a test can stop the
   * kernel later. It defaults to 5 rows and a fresh kernel.
   */
  private fun open(dir: Path, rows: Int = 5, kernel: CsvKernel = CsvKernel()): Triple<com.intellij.launcher.HostProject, CsvOutputPanel, CsvKernel> {
    val project = Host.openProject(dir)
    return Triple(project, OpenCsvAsTableAction.show(project, peopleCsv(dir, rows), kernel), kernel)
  }

  @Test
  fun `the example action loads the picked CSV file in chunks into the grid of the CSV Tables tool window`(@TempDir dir: Path) {
    val project = Host.openProject(dir)
    val file = LocalFileSystem.getInstance().findFileByNioFile(peopleCsv(dir, 7))!!
    // A chunk size of 3 splits the 7 rows into loads of 3, 3 and 1. The value is reset in finally.
    Registry.get("ds.table.loading.max.chunk.size").setValue(3)
    try {
      // The action runs on the event thread with the picked file in its context and must be
      // enabled for it.
      assertTrue(runOnEdt("DS.Tables.Example.OpenCsv", Host.dataContext(project, file)).presentation.isEnabled)
      val window = ToolWindowManager.getInstance(project).getToolWindow("CSV Tables")!!
      assertEquals(listOf("people.csv"), window.contentManager.contents.map { it.displayName })
      val panel = window.contentManager.contents.single().component
      val table = tableOf(panel as JComponent)
      val rows = table.awaitRows(7)
      assertEquals(listOf("P0", "20", "Oslo"), rows[0])
      // The city containing a comma stays one cell, so quoted CSV fields are read whole.
      assertEquals(listOf("P1", "27", "Rome, IT"), rows[1])
      assertEquals(listOf("name", "age", "city"), table.grid.getDataModel(com.intellij.database.run.ui.DataAccessType.DATA_WITH_MUTATIONS).columns.map { it.name })
      // Types are reported as the kernel names them: object for the text columns and int64 for the
      // ages.
      assertEquals(listOf("object", "int64", "object"), table.grid.getDataModel(com.intellij.database.run.ui.DataAccessType.DATA_WITH_MUTATIONS).columns.map { it.typeName })
      // The dimensions action's text counts the whole table: 7 rows and 3 columns.
      assertEquals("7 rows × 3 columns", runOnEdt("DS.Tables.Dimensions", table.dataContext(project)).presentation.text)
    }
    finally {
      Registry.get("ds.table.loading.max.chunk.size").resetToDefault()
    }
  }

  @Test
  fun `a header click sorts through the kernel, ascending then descending, and is logged`(@TempDir dir: Path) {
    // The last of the nine ages, 26, is out of order, so the ascending sort has to arrive before the second click.
    val (_, panel) = open(dir, rows = 9)
    val table = tableOf(panel)
    table.awaitRows(9)
    // Cleared after loading, so only events caused by the header clicks are checked.
    EventLogGroup.events.clear()
    val view = table.grid.resultView as TableResultView
    val ascending = listOf("20", "26", "27", "34", "41", "48", "55", "62", "69")
    // Column 1 is age. The first toggle sorts ascending and the second, sent only after the first
    // result arrived, sorts descending.
    SwingUtilities.invokeAndWait { view.toggleSorting(1, false) }
    waitFor("ascending ages") { table.rows().map { it[1] } == ascending }
    SwingUtilities.invokeAndWait { view.toggleSorting(1, false) }
    waitFor("descending ages") { table.rows().map { it[1] } == ascending.reversed() }
    // Each sort has to reach the event log under table.data.sorted.
    assertTrue(EventLogGroup.events.any { it.eventId == "table.data.sorted" })
  }

  @Test
  fun `the filter action's popup filters the rows and its delete button brings them back`(@TempDir dir: Path) {
    val (project, panel) = open(dir, rows = 6)
    val table = tableOf(panel)
    table.awaitRows(6)
    val context = table.dataContext(project)
    // Running the filter action opens its popup. The controller lives in the grid's user data,
    // while the view and popup are private fields reached by reflection.
    runOnEdt("DS.Tables.Filter", context)
    val controller = table.grid.getUserData(DSFilterController.DS_TABLES_FILTER_CONTROLLER)!!
    val view = controller.javaClass.getDeclaredField("filteringView").apply { isAccessible = true }.get(controller)
    val popup = view.javaClass.getDeclaredField("popUp").apply { isAccessible = true }.get(view) as JBPopup
    SwingUtilities.invokeAndWait {
      @Suppress("UNCHECKED_CAST")
      val columnBox = popup.content.all().filterIsInstance<ComboBox<*>>().first { it.getItemAt(0) == "name" } as ComboBox<String>
      // Selecting the numeric age column must leave CONTAINS out of the conditions offered.
      columnBox.selectedItem = "age"
      val ageConditions = popup.content.all().filterIsInstance<ComboBox<*>>().first { it.getItemAt(0) is FilterComparisonType }
      assertFalse((0 until ageConditions.itemCount).any { ageConditions.getItemAt(it) == FilterComparisonType.CONTAINS })
      // The condition box is looked up again after the column change. Out of six rows, city EQUALS
      // Oslo keeps only P0 and P3.
      columnBox.selectedItem = "city"
      @Suppress("UNCHECKED_CAST")
      (popup.content.all().filterIsInstance<ComboBox<*>>().first { it.getItemAt(0) is FilterComparisonType } as ComboBox<FilterComparisonType>)
        .selectedItem = FilterComparisonType.EQUALS
      popup.content.all().filterIsInstance<JBTextField>().single().text = "Oslo"
      popup.content.all().filterIsInstance<JButton>().single { it.text == "Apply" }.doClick()
    }
    waitFor("rows of Oslo") { table.rows().map { it[0] } == listOf("P0", "P3") }
    // Applying the filter closes the popup.
    assertTrue(popup.isDisposed)
    // With a filter applied, the toggle action reports itself selected. Running it opens a second
    // popup, which is then read afresh from the view.
    SwingUtilities.invokeAndWait { assertTrue(Host.runAction("DS.Tables.Filter", context).presentation.getClientProperty(com.intellij.openapi.actionSystem.ToggleAction.SELECTED)!!) }
    val second = view.javaClass.getDeclaredField("popUp").apply { isAccessible = true }.get(view) as JBPopup
    SwingUtilities.invokeAndWait { second.content.all().filterIsInstance<JButton>().single { it.text == "Delete" }.doClick() }
    // Delete drops the filter, so all six rows come back and the controller reports no filters.
    table.awaitRows(6)
    assertFalse(controller.isFiltersApplied())
  }

  @Test
  fun `a filter row's remove action, picked from its menu, removes that row, also after a row above it was removed`(@TempDir dir: Path) {
    val (project, panel) = open(dir)
    val table = tableOf(panel)
    table.awaitRows(5)
    runOnEdt("DS.Tables.Filter", table.dataContext(project))
    val controller = table.grid.getUserData(DSFilterController.DS_TABLES_FILTER_CONTROLLER)!!
    val view = controller.javaClass.getDeclaredField("filteringView").apply { isAccessible = true }.get(controller) as DSFilterView
    val popup = view.javaClass.getDeclaredField("popUp").apply { isAccessible = true }.get(view) as JBPopup
    // Clicks the More button of the filter row at index row, then its Remove filter item. A global
    // AWT container listener collects menu items as they are added, and finally removes the
    // listener even when the click fails.
    fun remove(row: Int) {
      val items = mutableListOf<JMenuItem>()
      val listener = AWTEventListener { ((it as ContainerEvent).child as? JMenuItem)?.let(items::add) }
      Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.CONTAINER_EVENT_MASK)
      try {
        // The row's "More" button fills its menu, which it then cannot show off screen.
        runCatching { popup.content.all().filterIsInstance<JButton>().filter { it.toolTipText == "More" }[row].doClick() }
      }
      finally {
        Toolkit.getDefaultToolkit().removeAWTEventListener(listener)
      }
      // Exactly one collected item may carry the text Remove filter.
      items.single { it.text == "Remove filter" }.doClick()
    }
    SwingUtilities.invokeAndWait {
      // Three link clicks add filter rows, and the four text fields get P0 to P3 by index.
      repeat(3) { popup.content.all().filterIsInstance<HyperlinkLabel>().single().doClick() }
      popup.content.all().filterIsInstance<JBTextField>().forEachIndexed { i, field -> field.text = "P$i" }
      // Removing index 2 twice: the first call drops P2, P3 moves up to index 2, and the second
      // call drops it, leaving P0 and P1.
      remove(2)
      remove(2)
    }
    assertEquals(listOf("P0", "P1"), view.getFilters()!!.getFlatFilterExpression().map { it.filterValue })
  }

  @Test
  fun `the chart action splits the table page and charts the numeric column, the table action hides the chart`(@TempDir dir: Path) {
    val (project, panel) = open(dir, rows = 4)
    val table = tableOf(panel)
    table.awaitRows(4)
    val context = table.dataContext(project)
    // The chart action must be enabled. The table's parent is a splitter with the table first and
    // the chart second.
    assertTrue(runOnEdt("DS.Tables.ShowChart", context).presentation.isEnabled)
    val split = table.component.parent as OnePixelSplitter
    // The chart panel appears asynchronously, so the test polls for it.
    waitFor("the chart") { split.secondComponent.all().any { it is ChartPagePanel } }
    val chartPanel = split.secondComponent.all().filterIsInstance<ChartPagePanel>().single()
    val page = DataManager.getInstance().getDataContext(chartPanel).getData(CHART_PAGE_DATA_KEY)!!
    // Only age is numeric, so the chart holds one series: the four ages, starting at 20 and rising
    // by 7.
    assertEquals(listOf("age" to listOf(20.0, 27.0, 34.0, 41.0)), page.numericSeries())
    assertTrue(!split.firstComponent.isVisible && split.secondComponent.isVisible)
    // ShowTable swaps the visibility back, showing the table and hiding the chart.
    SwingUtilities.invokeAndWait { Host.runAction("DS.Tables.ShowTable", context) }
    assertTrue(split.firstComponent.isVisible && !split.secondComponent.isVisible)
  }

  @Test
  fun `export writes every row of the table, not only the page shown, as a CSV file in the project folder`(@TempDir dir: Path) {
    val (project, panel) = open(dir, rows = 130)
    val table = tableOf(panel)
    // Only 100 of the 130 rows are awaited, yet the export must still write all of them.
    table.awaitRows(100)
    runOnEdt("DataGrid.ExportToCsv", table.dataContext(project))
    // The export name is the full CSV path plus .csv, with each run of characters other than
    // letters, digits, dot, underscore and hyphen turned into one underscore. For example,
    // /tmp/x/people.csv gives _tmp_x_people.csv.csv inside dir.
    val file = dir.resolve("${dir.resolve("people.csv")}.csv".replace(Regex("[^A-Za-z0-9._-]+"), "_"))
    waitFor("the export notification") { Host.notifications.any { n: Notification -> n.content == "Exported to $file" } }
    val lines = Files.readAllLines(file)
    // 130 data rows plus the header line.
    assertEquals(131, lines.size)
    assertEquals("name,age,city", lines[0])
    // Export quotes the city again because it contains a comma.
    assertEquals("P1,27,\"Rome, IT\"", lines[2])
  }

  @Test
  fun `a stopped kernel leaves the static copy of the output, marked static and no longer sortable`(@TempDir dir: Path) {
    val (project, panel, kernel) = open(dir, rows = 30)
    val table = tableOf(panel)
    table.awaitRows(30)
    // After the kernel stops, the wait lasts until the table is no longer dynamic and holds 20 of
    // the 30 rows.
    kernel.stop()
    waitFor("the static table") { table.tableDataRetrieverFromDataSource?.isDynamicTable == false && table.rows().size == 20 }
    val context = table.dataContext(project)
    // The static-output marker action must be visible for the static table.
    SwingUtilities.invokeAndWait { assertTrue(Host.runAction("DS.Tables.StaticOutput", context).presentation.isVisible) }
    // The static table no longer allows sorting.
    assertFalse(table.grid.dataHookup.sortingModel.isSortingEnabled)
  }

  @Test
  fun `the settings page stores the column limit, tells listeners, rejects zero or no number, and the limit cuts loaded columns`(@TempDir dir: Path) {
    val project = Host.openProject(dir)
    val page = Host.configurable(project, "DSTables")
    val component = page.createComponent()!! as java.awt.Container
    page.reset()
    var told = 0
    // Counts settings-change notifications on the application message bus.
    project.application.messageBus.connect().subscribe(DSTablesSettingsChangeListener.DS_TABLES_SETTINGS_TOPIC, DSTablesSettingsChangeListener { told++ })
    // The column-limit field is found by its stored value, 1200.
    val field = component.all().filterIsInstance<JBTextField>().single { it.text == "1200" }
    field.text = "0"
    // Zero and an empty text each make apply throw ConfigurationException, and neither reaches the
    // listener.
    assertThrows(ConfigurationException::class.java) { page.apply() }
    field.text = ""
    assertThrows(ConfigurationException::class.java) { page.apply() }
    assertEquals(0, told)
    field.text = "2"
    // A valid value is stored and announced exactly once.
    page.apply()
    assertEquals(1, told)
    assertEquals(2, DSTablesSettingsState.getInstance().maxColumnCountToRender)
    try {
      val table = tableOf(open(dir).second)
      val rows = table.awaitRows(5)
      // With a limit of 2, a row shows the first two columns and a ... cell in place of the rest.
      assertEquals(listOf("P0", "20", "..."), rows[0])
    }
    finally {
      // Restores 1200 so other tests render every column.
      DSTablesSettingsState.getInstance().maxColumnCountToRender = 1200
    }
  }
}

