/*
 * Test helpers for the table panel: they write a small people CSV, find a panel's table and read
 * its rows, and run actions against it. The table lookup, the row wait and the action runs each do
 * their Swing work on the event thread. The wait helpers poll until a condition holds or a timeout
 * passes, so tests must call them from another thread.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.run.ui.DataAccessType
import com.intellij.ide.DataManager
import com.intellij.launcher.Host
import com.intellij.launcher.HostProject
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.util.Key
import com.intellij.scientific.tables.api.DisposableDSPanelInfo
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.DSTableContentManager
import com.intellij.scientific.tables.panel.DSTableImpl
import com.intellij.scientific.tables.panel.DS_TABLE_KEY
import com.intellij.ui.content.Content
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities

/** People of a CSV file: name, age and city, [rows] of them. */
fun peopleCsv(dir: Path, rows: Int = 5): Path {
  val cities = listOf("Oslo", "Rome, IT", "Lima")
  // Each row cycles through the cities, and the age is 20 plus row times seven modulo 50; for
  // example, row 1 gives P1,27,"Rome, IT" and row 8 gives 26. The quotes keep the comma in Rome,
  // IT inside one field.
  val lines = listOf("name,age,city") + (0 until rows).map { "P$it,${20 + (it * 7) % 50},\"${cities[it % 3]}\"" }
  return Files.writeString(dir.resolve("people.csv"), lines.joinToString("\n") + "\n")
}

fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (true) {
    var ok = false
    // The condition reads Swing state, so it runs on the event thread; invokeAndWait throws if
    // called from that thread itself.
    SwingUtilities.invokeAndWait { ok = condition() }
    if (ok) return
    // The condition is tried at least once even with a zero timeout, and a timeout ends the wait
    // with IllegalStateException.
    check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
    Thread.sleep(20)
  }
}

/** The table shown in [panel], once the content manager has made it. */
@Suppress("UNCHECKED_CAST")
fun tableOf(panel: DisposableDSPanelInfo): DSTable = tableOf(panel.mainPanel)

@Suppress("UNCHECKED_CAST")
fun tableOf(mainPanel: javax.swing.JComponent): DSTable {
  // The key is a private static field, read by reflection with a null receiver.
  val key = DSTableContentManager::class.java.getDeclaredField("CONTENT_FOR_TABLE").apply { isAccessible = true }.get(null) as Key<Content>
  waitFor("the table") { mainPanel.getClientProperty(key) != null }
  return (mainPanel.getClientProperty(key) as Content).getUserData(DS_TABLE_KEY)!!
}

val DSTable.grid: DataGrid get() = (this as DSTableImpl).grid

fun DSTable.rows(): List<List<Any?>> {
  val model = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS)
  return model.rows.map { row -> model.columns.map { it.getValue(row) } }
}

fun DSTable.awaitRows(count: Int): List<List<Any?>> {
  // Requiring columns keeps a count of 0 from matching a grid that has not loaded yet; the message
  // shows the row count at call time.
  waitFor("$count rows, have ${rows().size}") { rows().size == count && grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).columnCount > 0 }
  return rows()
}

/** The data context of the table's own component, with the project, as its toolbar gives it. */
fun DSTable.dataContext(project: HostProject): DataContext =
  SimpleDataContext.builder(DataManager.getInstance().getDataContext(component)).add(CommonDataKeys.PROJECT, project).build()

fun runOnEdt(id: String, context: DataContext): AnActionEvent {
  var event: AnActionEvent? = null
  SwingUtilities.invokeAndWait { event = Host.runAction(id, context) }
  return event!!
}

/**
 * Depth first: each component comes just before its descendants.
 */
fun Container.all(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }
