// Example of the data tables' caller (a notebook kernel's part, which is not in this repo): shows a CSV file the user picks as a live table.
package com.intellij.examples.tables

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.scientific.tables.DSTableBundle
import com.intellij.scientific.tables.DSTableDataException
import com.intellij.scientific.tables.DSTableDataManager
import com.intellij.scientific.tables.DSTableRawData
import com.intellij.scientific.tables.DataId
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSSessionListener
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableDataProvider
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DSTableOutputData
import com.intellij.scientific.tables.api.DSTableText
import com.intellij.scientific.tables.api.DisposableDSPanelInfo
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.api.FilterExpression
import com.intellij.scientific.tables.api.InfoTableCommand
import com.intellij.scientific.tables.api.OutputPsiExpression
import com.intellij.scientific.tables.api.SliceTableCommand
import com.intellij.scientific.tables.api.TableCommand
import com.intellij.scientific.tables.api.TableCommandCodeProvider
import com.intellij.scientific.tables.api.TypeBasedTableDataProviderFactory
import com.intellij.ui.content.ContentFactory
import com.intellij.util.ContentsUtil
import kotlinx.serialization.json.Json
import java.awt.BorderLayout
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.RowSorter
import javax.swing.SortOrder

const val CSV_TABLES_TOOL_WINDOW: String = "CSV Tables"

/** Reads comma-separated text; quoted fields may hold commas, quotes ("") and line breaks. */
fun parseCsv(text: String): List<List<String>> {
  val rows = mutableListOf<List<String>>()
  var row = mutableListOf<String>()
  val field = StringBuilder()
  var quoted = false
  var i = 0
  while (i < text.length) {
    val c = text[i]
    when {
      quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { field.append('"'); i++ }
      c == '"' -> quoted = !quoted
      !quoted && c == ',' -> { row.add(field.toString()); field.clear() }
      !quoted && (c == '\n' || c == '\r') -> {
        if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
        row.add(field.toString()); field.clear(); rows.add(row); row = mutableListOf()
      }
      else -> field.append(c)
    }
    i++
  }
  if (field.isNotEmpty() || row.isNotEmpty()) { row.add(field.toString()); rows.add(row) }
  // Rows whose fields are all empty are dropped. That covers blank lines and also lines such as
  // ",,". Pandas' read_csv skips only blank lines and keeps ",," as a row of missing values, so
  // row counts here can differ from those of a pandas kernel.
  return rows.filter { it.any(String::isNotEmpty) }
}

private fun csvLine(values: List<String>) = values.joinToString(",") { v ->
  if (v.any { it == ',' || it == '"' || it == '\n' }) "\"" + v.replace("\"", "\"\"") + "\"" else v
}

/**
 * The kernel: runs table expressions on CSV files. An expression is a file path, then one step a line:
 * `filter <filter as JSON>` or `sort <column>:<ASC|DESC>,...`.
 */
class CsvKernel : DSTableCommandExecutor {
  private val listeners = CopyOnWriteArrayList<DSSessionListener>()
  @Volatile var loadedNotifications: Int = 0
    private set

  override fun executeCommand(tableCommand: TableCommand, tableCommandCodeProvider: TableCommandCodeProvider): String =
    executeCommand(tableCommandCodeProvider.getCommandCode(tableCommand))

  /** Code is `info <expression>` or `slice <start> <end> <expression>`. */
  override fun executeCommand(commandCode: String): String {
    val (command, rest) = commandCode.split(' ', limit = 2)
    return when (command) {
      "info" -> evaluate(rest).let { (header, rows) -> "${rows.size}\n${csvLine(header)}\n${csvLine(header.indices.map { columnType(rows, it) })}" }
      "slice" -> {
        val (start, end, expression) = rest.split(' ', limit = 3)
        val (header, rows) = evaluate(expression)
        (listOf(header) + rows.subList(start.toInt().coerceAtMost(rows.size), end.toInt().coerceAtMost(rows.size))).joinToString("\n") { csvLine(it) }
      }
      else -> throw DSTableDataException("Unknown command $command")
    }
  }

  private fun columnType(rows: List<List<String>>, column: Int): String {
    val values = rows.mapNotNull { it.getOrNull(column)?.takeIf(String::isNotEmpty) }
    return when {
      // Empty cells are left out of this check, so a column of whole numbers with some empty cells
      // is typed int64 here. Pandas would read that column as float64, because its gaps become
      // NaN. A column with no non-empty values is object.
      values.isNotEmpty() && values.all { it.toLongOrNull() != null } -> "int64"
      values.isNotEmpty() && values.all { it.toDoubleOrNull() != null } -> "float64"
      else -> "object"
    }
  }

  private fun evaluate(expression: String): Pair<List<String>, List<List<String>>> {
    val lines = expression.lines()
    val file = Path.of(lines.first())
    if (!Files.isRegularFile(file)) throw DSTableDataException("No file $file")
    val all = parseCsv(Files.readString(file))
    if (all.isEmpty()) throw DSTableDataException("$file holds no table")
    val header = all.first()
    var rows = all.drop(1).map { r -> header.indices.map { r.getOrElse(it) { "" } } }
    for (step in lines.drop(1)) {
      val (op, arg) = step.split(' ', limit = 2)
      rows = when (op) {
        "filter" -> Json.decodeFromString<FilterExpression>(arg).let { f -> rows.filter { matches(f, header, it) } }
        "sort" -> rows.sortedWith(arg.split(',').map { it.split(':') }.map { (c, order) ->
          val comparator = Comparator<List<String>> { a, b -> compareValues(a[c.toInt()], b[c.toInt()]) }
          if (order == "DESC") comparator.reversed() else comparator
        }.reduce { a, b -> a.then(b) })
        else -> throw DSTableDataException("Unknown step $op")
      }
    }
    return header to rows
  }

  private fun compareValues(a: String, b: String): Int {
    val x = a.toDoubleOrNull()
    val y = b.toDoubleOrNull()
    return if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
  }

  private fun matches(filter: FilterExpression, header: List<String>, row: List<String>): Boolean = when (filter) {
    is FilterExpression.And -> matches(filter.left, header, row) && matches(filter.right, header, row)
    is FilterExpression.Or -> matches(filter.left, header, row) || matches(filter.right, header, row)
    is FilterExpression.SingleExpression -> {
      // With duplicate column names, indexOf takes the first one, whereas pandas renames later
      // duplicates (a, a.1) so that each can be filtered. An unknown name gives index -1 and so an
      // empty value.
      val value = row.getOrElse(header.indexOf(filter.columnName)) { "" }
      val wanted = filter.filterValue
      when (filter.condition) {
        // Missing cells are told apart by their text here: IS_NONE means an empty cell and IS_NAN
        // the text nan in any case. Pandas instead reads empty cells and markers such as NA, NaN
        // or null all as NaN.
        FilterComparisonType.IS_NONE -> value.isEmpty()
        FilterComparisonType.IS_NOT_NONE -> value.isNotEmpty()
        FilterComparisonType.IS_NAN -> value.equals("nan", true)
        FilterComparisonType.IS_NOT_NAN -> !value.equals("nan", true)
        FilterComparisonType.LESS -> compareValues(value, wanted) < 0
        FilterComparisonType.LESS_OR_EQUAL -> compareValues(value, wanted) <= 0
        FilterComparisonType.GREATER -> compareValues(value, wanted) > 0
        FilterComparisonType.GREATER_OR_EQUAL -> compareValues(value, wanted) >= 0
        FilterComparisonType.EQUALS -> compareValues(value, wanted) == 0
        FilterComparisonType.NOT_EQUALS -> compareValues(value, wanted) != 0
        FilterComparisonType.IN -> wanted.split(',').any { compareValues(value, it.trim()) == 0 }
        FilterComparisonType.NOT_IN -> wanted.split(',').none { compareValues(value, it.trim()) == 0 }
        FilterComparisonType.CONTAINS -> value.contains(wanted)
        FilterComparisonType.STARTS_WITH -> value.startsWith(wanted)
        FilterComparisonType.ENDS_WITH -> value.endsWith(wanted)
      }
    }
  }

  override fun notifyAsyncOutputLoaded() {
    loadedNotifications++
  }

  override fun addSessionListener(listener: DSSessionListener) {
    listeners.add(listener)
  }

  override fun removeSessionListener(listener: DSSessionListener) {
    listeners.remove(listener)
  }

  /** Ends the session: the tables shown fall back to their static copies. */
  fun stop() = listeners.forEach { it.sessionStopped() }

  override fun getDataAccessorClass(): Class<*> = javaClass

  override fun restoreOutputWithoutStaticTableData() = Unit
}

/** Builds the kernel's code for the tables' commands and reads its answers. */
class CsvTableDataProvider : DSTableDataProvider, TableCommandCodeProvider {
  override val type: DSTableDataType get() = DSTableDataType.GENERIC_TABLE

  override fun getCommandCode(tableCommand: TableCommand): String = when (tableCommand) {
    is InfoTableCommand -> "info ${tableCommand.tableVariable}"
    is SliceTableCommand -> "slice ${tableCommand.startRow} ${tableCommand.endRow} ${tableCommand.tableVariable}"
    else -> throw DSTableDataException("The CSV kernel cannot run ${tableCommand.javaClass.simpleName}")
  }

  override fun parseStaticTableToFrameInfo(text: String): DSDataFrameInfo {
    val rows = parseCsv(text)
    return DSDataFrameInfo(rows.size - 1, 0, rows.first(), rows.first().map { null },
                           DSTableBundle.message("ds.table.dimensions.info", rows.size - 1, rows.first().size), type)
  }

  override fun parseStaticTableToTableData(dataId: DataId, table: String): DSTableRawData = toRawData(dataId, parseCsv(table))

  override fun loadDynamicTableDataFrameInfo(commandExecutor: DSTableCommandExecutor, tableVariable: String, textTableOutput: String): DSDataFrameInfo {
    val (rows, names, types) = commandExecutor.executeCommand(InfoTableCommand(tableVariable), this).split('\n', limit = 3)
    val columns = parseCsv(names).firstOrNull().orEmpty()
    return DSDataFrameInfo(rows.toInt(), 0, columns, parseCsv(types).firstOrNull().orEmpty(),
                           DSTableBundle.message("ds.table.dimensions.info", rows.toInt(), columns.size), type)
  }

  override fun loadDynamicTableData(commandExecutor: DSTableCommandExecutor, dataId: DataId, tableVariable: String, format: String?,
                                    start: Int, end: Int): DSTableRawData =
    toRawData(dataId, parseCsv(commandExecutor.executeCommand(SliceTableCommand(tableVariable, true, format, start, end), this)))

  /** The header's columns, each with its values in [table]'s rows: a slice past the last row has the columns and no rows. */
  private fun toRawData(dataId: DataId, table: List<List<String>>): DSTableRawData =
    DSTableRawData(dataId, table.drop(1).let { rows -> table.first().indices.map { c -> rows.map { it.getOrElse(c) { "" } } } })

  override fun getSortingCommand(tableVariable: String, sortKeys: List<RowSorter.SortKey>, columns: List<String>, indexColumnWidth: Int): String {
    val keys = sortKeys.filter { it.sortOrder != SortOrder.UNSORTED }
    if (keys.isEmpty()) return tableVariable
    return tableVariable + "\nsort " + keys.joinToString(",") { "${it.column - indexColumnWidth}:${if (it.sortOrder == SortOrder.ASCENDING) "ASC" else "DESC"}" }
  }

  override fun getFilteringCommand(tableVariable: String, filters: FilterExpression?, tableColumnsNumber: Int): String =
    if (filters == null) tableVariable else tableVariable + "\nfilter " + Json.encodeToString(FilterExpression.serializer(), filters)

  override fun isFallbackToStaticTableSupported(): Boolean = true
}

class CsvTableDataProviderFactory : TypeBasedTableDataProviderFactory(DSTableDataType.GENERIC_TABLE) {
  override fun getTableDataProvider(project: Project, text: DSTableText): DSTableDataProvider = CsvTableDataProvider()
}

/** The output area a table is drawn in. */
class CsvOutputPanel : DisposableDSPanelInfo() {
  override val mainPanel: JPanel = JPanel(BorderLayout())
  override val editor: com.intellij.openapi.editor.Editor? get() = null
  override val cellLinesIntervalSupplier: (() -> IntRange)? get() = null
  override val dimensionsOnOuterComponentSupported: Boolean get() = false
  override val outerComponent: JComponent? get() = null
  override val isInlay: Boolean get() = false
  override fun isInnerComponentScrollbarEnabled(additionalHeight: Int): Boolean = true
  override val insideNotebook: Boolean get() = true
  override val scrollPastLastLine: Boolean get() = false
  override val showBorder: Boolean get() = true
  override val outputExpression: OutputPsiExpression? get() = null
}

/** Shows the picked CSV file as a table in the CSV Tables tool window; the first 20 rows are its static copy. */
class OpenCsvAsTableAction : DumbAwareAction("Open CSV File as Data Table") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null && e.getData(CommonDataKeys.VIRTUAL_FILE)?.extension.equals("csv", true)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    show(project, file.toNioPath(), kernels.getOrPut(project) { CsvKernel() })
  }

  companion object {
    /** The running kernel of each project: started by the first table shown, ended by [StopCsvKernelAction]. */
    internal val kernels = ConcurrentHashMap<Project, CsvKernel>()

    fun show(project: Project, file: Path, kernel: CsvKernel): CsvOutputPanel {
      val panel = CsvOutputPanel()
      Disposer.register(project, panel)
      val head = Files.readAllLines(file).take(21).joinToString("\n")
      val manager = DSTableDataManager.getInstance(project)
      val dataId = manager.addNewTableData(
        project, kernel, DSTableOutputData(file.toString(), file.fileName.toString(), DSTableText(head, head), DSTableDataType.GENERIC_TABLE),
        panel, isDynamicTable = true)
      // A file that gives no table has only the manager's notification, and the table shown before stays shown.
      if (manager.getDimensionText(dataId) == null) return panel
      ToolWindowManager.getInstance(project).getToolWindow(CSV_TABLES_TOOL_WINDOW)?.let { window ->
        ContentsUtil.addContent(window.contentManager, ContentFactory.getInstance().createContent(panel.mainPanel, file.fileName.toString(), false), true)
        window.show()
      }
      return panel
    }
  }
}

/** The host's stop of the project's kernel: the tables it showed fall back to their static copies. */
class StopCsvKernelAction : DumbAwareAction("Stop CSV Kernel") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project?.let { OpenCsvAsTableAction.kernels.containsKey(it) } == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    OpenCsvAsTableAction.kernels.remove(e.project ?: return)?.stop()
  }
}

class CsvTablesToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) = Unit
}
