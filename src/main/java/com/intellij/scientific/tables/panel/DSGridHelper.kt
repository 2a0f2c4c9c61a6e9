/*
 * Adapts the generic data grid to read-only scientific tables: it builds column header tooltips,
 * picks column icons and allowed filter comparisons from the column type name, limits sorting and
 * wires dump and copy export to a data retriever. Tooltips take one of two paths: a short bold
 * name with the type, or an HTML table of per-column statistics taken from the column's data
 * description. The type classification in getColumnIconBasedOnType drives both the header icon and
 * the filter choices, so a change there changes both. Nested-table columns get an array icon,
 * cannot be sorted, and during copy are wrapped so their nested data can load. The optional
 * constructor model is what isSortingApplicable and the tooltip's type check consult, while most
 * other methods read the grid's own model.
 */
package com.intellij.scientific.tables.panel

import com.intellij.database.datagrid.CoreGrid
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.DataGridWithNestedTables
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridColumnLayout
import com.intellij.database.datagrid.GridHelperImpl
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridModelWithNestedTables
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.GridUtil
import com.intellij.database.datagrid.HierarchicalColumnsDataGridModel
import com.intellij.database.datagrid.ModelIndex
import com.intellij.database.datagrid.StaticNestedTable
import com.intellij.database.dump.DumpHandler
import com.intellij.database.dump.ExtractionHelper
import com.intellij.database.extractors.DataExtractor
import com.intellij.database.extractors.DataExtractorFactories
import com.intellij.database.extractors.DataExtractorFactory
import com.intellij.database.extractors.ExtractionConfig
import com.intellij.database.extractors.GridExtractorsUtilCore
import com.intellij.database.extractors.builder
import com.intellij.database.run.actions.DumpSource
import com.intellij.database.run.ui.DataAccessType
import com.intellij.database.run.ui.grid.EqualWidthGridColumnLayout
import com.intellij.database.run.ui.table.TableResultView
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnDescriptionStatistics
import com.intellij.database.util.Out
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.util.text.StringUtil
import com.intellij.scientific.tables.DSDataHookUp
import com.intellij.scientific.tables.DSGridColumn
import com.intellij.scientific.tables.DSTableBundle
import com.intellij.scientific.tables.NestedTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.NestedTableLoadingWrapper
import com.intellij.scientific.tables.NestedTableLoadingWrapperHierarchical
import com.intellij.scientific.tables.ScientificTablesIcons
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.api.StatisticsTooltipFields
import com.intellij.scientific.tables.dump.DSDataGridSource
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import java.awt.Color
import javax.swing.Icon
import kotlinx.html.TBODY
import kotlinx.html.body
import kotlinx.html.html
import kotlinx.html.style
import kotlinx.html.table
import kotlinx.html.tbody
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.tr
import kotlinx.html.stream.createHTML
import org.jetbrains.annotations.NonNls

/**
 * insideNotebook goes straight to GridHelperImpl. When gridModel is null, or is not a
 * GridModelWithNestedTables, nested-table checks made against it return false and sorting falls
 * back to the inherited isSortingApplicable flag.
 */
class DSGridHelper(insideNotebook: Boolean = true, private val gridModel: GridModel<GridRow, GridColumn>? = null)
  : GridHelperImpl(insideNotebook) {
  /**
   * This override and the three below return false, so the grid offers no editing target, no row
   * insertion, no cell editing and no column changes.
   */
  override fun hasTargetForEditing(grid: CoreGrid<GridRow, GridColumn>): Boolean = false

  override fun canAddRow(grid: CoreGrid<GridRow, GridColumn>): Boolean = false

  override fun isEditable(grid: CoreGrid<GridRow, GridColumn>): Boolean = false

  override fun canMutateColumns(grid: CoreGrid<GridRow, GridColumn>): Boolean = false

  /**
   * A column index with no column gives a null tooltip. For a DSGridColumn, its own showTypeName
   * decides whether the type is shown. For any other column, the type is shown unless the
   * constructor model marks the column as holding nested tables. The statistics are looked up by
   * columnNumber with getOrNull, so an index outside the statistics list falls through to the
   * plain tooltip.
   */
  override fun getColumnTooltipHtml(grid: CoreGrid<GridRow, GridColumn>, columnIdx: ModelIndex<GridColumn>): @NonNls String? {
    val model = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS)
    val column = model.getColumn(columnIdx) ?: return null
    val dsGridColumn = column as? DSGridColumn
    val type = if (dsGridColumn?.showTypeName ?: !isColumnContainNestedTables(gridModel, column)) column.typeName else null
    val name = grid.getUnambiguousColumnName(columnIdx)
    val columnDescriptionData = dsGridColumn?.dataDescription?.tableStatisticsData?.getOrNull(dsGridColumn.columnNumber)
    // The conditions short-circuit, so resultView is cast only for a non-index DSGridColumn that
    // has statistics. In DETAILED panel mode, the statistics tooltip is skipped in favour of the
    // plain one.
    return if (column !is DSGridColumn || columnDescriptionData == null || column.isIndexColumn ||
               (grid.resultView as TableResultView).statisticsPanelMode == StatisticsPanelMode.DETAILED) {
      // no statistics data, index column or detailed statistics panel mode
      composeColumnTooltipHtmlWithoutDescriptionData(name, type, dsGridColumn?.isStatisticsHeadersSupported ?: false)
    }
    else {
      // statistics data presents
      composeColumnTooltipHtmlWithDescriptionData(name, type, columnDescriptionData)
    }
  }

  private fun composeColumnTooltipHtmlWithDescriptionData(name: String,
                                                          type: String?,
                                                          columnDescriptionData: ColumnDescriptionStatistics): @NonNls String {
    // The layout depends on which statistics are present. A "mean" row marks a numeric column: the
    // separator goes after row index 1, with a 90px label column and a 60px value column.
    // Otherwise a "min" row marks a datetime column: separator at index 1, with widths of 60px and
    // 90px. With neither, it is a string column: separator at index 2.
    val (indexStatisticsSeparator, leftColumnWidth, rightColumnWidth) = if (columnDescriptionData.columnStatistics.any { it.statisticsName == StatisticsTooltipFields.mean }) {
      // Numerical tooltip
      Triple(1, composeWidth(90), composeWidth(60))
    }
    else {
      // Separate if Date numerical or String tooltip
      if (columnDescriptionData.columnStatistics.any { it.statisticsName == StatisticsTooltipFields.min }) {
        // Datetime numerical tooltip
        Triple(1, composeWidth(60), composeWidth(90))
      }
      else {
        // String tooltip
        Triple(2, composeWidth(60), composeWidth(90))
      }
    }
    // The header cell spans both columns, so it gets the combined 150px width.
    val fullWidth = composeWidth(150)
    // The TooltipColors getters resolve theme colours on each access, so these hex strings follow
    // the theme active when the tooltip is built.
    val grayStyle = "color: ${ColorUtil.toHex(TooltipColors.GRAY)};"
    val redStyle = "color: ${ColorUtil.toHex(TooltipColors.RED)};"
    val separatorColor = ColorUtil.toHex(TooltipColors.SEPARATOR)
    // The table has two columns throughout: a header row, a separator, the data type row, then one
    // row per statistic in list order.
    val body = createHTML().html {
      body {
        table {
          style = TooltipsStyles.COMMON_SEPARATOR_STYLE
          tbody {
            // Header
            tr {
              th {
                // colspan 2 lets the column name stretch across both the label and value columns.
                attributes["colspan"] = "2"
                style = "${TooltipsStyles.ALIGN_LEFT}$fullWidth"
                +name
              }
            }
            addSeparator(this, separatorColor)
            // DataType
            tr {
              td {
                attributes["valign"] = "top"
                style = "${TooltipsStyles.ALIGN_LEFT}$grayStyle$leftColumnWidth"
                +StatisticsTooltipFields.dataType
              }
              td {
                // A null type, which happens when the type name is hidden, renders as an empty
                // value cell rather than being left out.
                style = "${TooltipsStyles.RIGHT_COLUMN_BASIC_STYLE}$rightColumnWidth"
                +(type ?: "")
              }
            }

            // Statistics fields
            columnDescriptionData.columnStatistics.forEachIndexed { index, (statisticsName, statisticsValue) ->
              run {
                // Each statistic is destructured into its name and value and becomes one
                // label/value row, using the same widths as the data type row.
                tr {
                  td {
                    attributes["valign"] = "top"
                    style = "${TooltipsStyles.ALIGN_LEFT}$grayStyle$leftColumnWidth"
                    +statisticsName
                  }

                  td {
                    style = "${TooltipsStyles.RIGHT_COLUMN_BASIC_STYLE}$rightColumnWidth"

                    // The comparison is on the exact string, so only a missing count written as
                    // "0" keeps the normal colour. Any other text turns the value red.
                    if (statisticsName == StatisticsTooltipFields.missing && statisticsValue != "0") {
                      style += redStyle
                    }

                    +statisticsValue
                  }
                }
                // The separator is drawn only after the row at the chosen index, and only when
                // there are more than 3 statistics. For example, a string column with 4 statistics
                // gets a separator after its third statistic row (index 2). The same column with 3
                // statistics gets none.
                if (index == indexStatisticsSeparator && columnDescriptionData.columnStatistics.size > 3) {
                  addSeparator(this, separatorColor)
                }
              }
            }

          }
        }
      }
    }
    return body
  }

  /**
   * Appends two rows to keep the two-column grid: the first draws a 1px bottom border under both
   * cells, and the second is an empty 4px spacer. Setting font-size to 0 keeps the empty cells
   * from growing to the text line height.
   */
  private fun addSeparator(tbody: TBODY, color: @NlsSafe String) {
    val borderStyle = "border-bottom: 1px solid ${color};"

    tbody.tr {
      td {
        style = "$borderStyle${TooltipsStyles.PADDING_SEPARATOR}"
      }
      td {
        style = "$borderStyle${TooltipsStyles.PADDING_SEPARATOR}"
      }
    }
    tbody.tr {
      td {
        style = TooltipsStyles.PADDING_SEPARATOR
      }
      td {
        style = TooltipsStyles.PADDING_SEPARATOR
      }
    }
  }

  /**
   * Produces a CSS fragment that ends with a semicolon, so it can be appended after other inline
   * styles: 90 becomes "width: 90px;".
   */
  private fun composeWidth(@Suppress("SameParameterValue") width: Int): @NlsSafe String {
    return "width: ${width}px;"
  }

  /**
   * An empty name or type is skipped. A type only appears after ": " when it is non-empty, so a
   * hidden type leaves just the bold name. The enable-statistics hint follows two line breaks in
   * small grey text, and the whole result is wrapped in an html tag.
   */
  private fun composeColumnTooltipHtmlWithoutDescriptionData(name: String,
                                                             type: String?,
                                                             isStatisticsHeadersSupported: Boolean): @NonNls String {
    return HtmlBuilder().apply {
      if (StringUtil.isNotEmpty(name)) append(HtmlChunk.text(name).bold())
      if (StringUtil.isNotEmpty(type)) {
        append(": ")
        append(type ?: "")
      }
      if (isStatisticsHeadersSupported) {
        append(HtmlChunk.br())
        append(HtmlChunk.br())
        append(HtmlChunk.tag("span")
                 .attr("style", "${TooltipsStyles.ALIGN_LEFT}color: ${ColorUtil.toHex(TooltipColors.GRAY)}; font-size:75%;")
                 .addText(DSTableBundle.message("ds.table.tooltip.statistics.enable.hint")))
      }
    }.wrapWith("html").toString()
  }

  /**
   * Returns null unless the grid's hookup is a DSDataHookUp whose loader exposes a table data
   * retriever. The dump source is built around that retriever together with the grid.
   */
  override fun createDumpSource(grid: DataGrid, e: AnActionEvent): DSDataGridSource? {
    val dataHookup = (grid.dataHookup as? DSDataHookUp)
    val tableDataRetriever: DSTableDataRetrieverFromDataSource? = dataHookup?.loader?.tableDataRetrieverFromDataSource
    return if (tableDataRetriever != null) DSDataGridSource(grid, tableDataRetriever) else null
  }

  override fun createDumpHandler(source: DumpSource<*>,
                                 manager: ExtractionHelper,
                                 factory: DataExtractorFactory,
                                 config: ExtractionConfig): DumpHandler<*> {
    // The source is cast to DSDataGridSource, so this expects a source built by createDumpSource
    // above. The handler takes the project, grid and name provider from that source.
    return DSGridDumpHandler(manager,
                             factory,
                             config,
                             source as DSDataGridSource,
                             source.grid.project,
                             source.grid,
                             source.nameProvider)
  }

  /**
   * Dumping is allowed only when the grid is ready, has rows, and the retriever reports a dynamic
   * table. The cast is evaluated first, and the later conditions rely on it through smart casting.
   */
  override fun isDumpEnabled(source: DumpSource<*>): Boolean = (source as DSDataGridSource).grid.isReady()
                                                               && !source.grid.isEmpty
                                                               && source.tableDataRetrieverFromDataSource.isDynamicTable

  /**
   * Stops a combined sort from mixing index columns with value columns. Only the first column of
   * the existing ordering is examined, then each new column in turn. Columns that are not
   * DSGridColumn count as neither kind. For example, an ordering that starts with an index column
   * plus a new value column gives false. A null or empty newColumns gives true.
   */
  override fun canSortTogether(grid: CoreGrid<GridRow, GridColumn>,
                               oldOrdering: List<ModelIndex<GridColumn>>,
                               newColumns: List<ModelIndex<GridColumn>>?): Boolean {
    // Both flags are shared with the local function below and stay set once raised.
    var isIndexColumnPresence = false
    var isValueColumnPresence = false

    fun checkColumnForIndex(column: GridColumn?) {
      val dsGridColumnDefinition = column as? DSGridColumn
      if (dsGridColumnDefinition?.isIndexColumn == true) {
        isIndexColumnPresence = true
      }
      else if (dsGridColumnDefinition != null) {
        isValueColumnPresence = true
      }
    }

    if (oldOrdering.isNotEmpty()) {
      // The model may return no column for the index. The safe cast then yields null, which
      // checkColumnForIndex ignores.
      val dsGridColumnDefinition = oldOrdering.firstOrNull()
                                     ?.let { grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).getColumn(it) }
                                     .let { (it as? DSGridColumn) }
      checkColumnForIndex(dsGridColumnDefinition)
    }
    newColumns?.forEach {
      val column = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).getColumn(it)
      checkColumnForIndex(column)
      // This returns from canSortTogether itself, not just from the lambda, as soon as both kinds
      // have been seen.
      if (isIndexColumnPresence && isValueColumnPresence) return false
    }

    return true
  }

  /**
   * Icons are produced only for display. The nested-table check comes before the DSGridColumn
   * cast, so any column type holding nested tables gets the array icon. Index columns and columns
   * with a hidden type name get no icon.
   */
  override fun getColumnIcon(grid: CoreGrid<GridRow, GridColumn>, column: GridColumn, forDisplay: Boolean): Icon? {
    if (!forDisplay) return null
    val model = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS)
    if (isColumnContainNestedTables(model, column)) {
      return AllIcons.Json.Array
    }
    val dsGridColumnDefinition = column as? DSGridColumn ?: return null
    if (dsGridColumnDefinition.isIndexColumn) return null
    val type = if (dsGridColumnDefinition.showTypeName) column.typeName else null
    return getColumnIconBasedOnType(type)
  }

  /**
   * With selection set, only the selected columns and rows are copied; otherwise every column and
   * row of the model is. Transposition applies only when it is allowed and the view is currently
   * transposed. Generated and computed columns are included unless the grid's settings skip them.
   * The same out is returned after extraction writes to it.
   */
  override fun extractValuesForCopy(dataGrid: DataGrid,
                                    extractor: DataExtractor,
                                    out: Out,
                                    selection: Boolean,
                                    transpositionAllowed: Boolean): Out {
    val model: GridModel<GridRow, GridColumn> = dataGrid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS)
    val columns = (if (selection) dataGrid.selectionModel.selectedColumns else model.columnIndices).asArray()
    val rows = if (selection) GridUtil.getSelectedGridRows(dataGrid) else model.getRows()
    val transposed = transpositionAllowed && dataGrid.resultView.isTransposed
    val extractionConfig = builder()
      .setTransposed(transposed)
      .setAddGeneratedColumns(!DataExtractorFactories.getSkipGeneratedColumns(dataGrid))
      .setAddComputedColumns(!DataExtractorFactories.getSkipComputedColumns(dataGrid)).build()

    // With nested tables enabled, extraction runs under a progress indicator over the wrapped
    // columns. Without them, it runs directly on the plain columns.
    if (isNestedTablesEnabled(dataGrid)) {
      GridExtractorsUtilCore.extractWithProgress(dataGrid.project,
                                                 out,
                                                 extractionConfig,
                                                 modifyNestedTablesExtractionLogicIfNeeded(dataGrid, model.getAllColumnsForExtraction(*columns)),
                                                 extractor,
                                                 rows,
                                                 *columns)
    }
    else {
      GridExtractorsUtilCore.extract(out,
                                     extractionConfig,
                                     model.getAllColumnsForExtraction(*columns),
                                     extractor,
                                     rows,
                                     *columns)
    }
    return out
  }

  /**
   * Returns the input list unchanged when nested tables are off or no nested-capable retriever
   * exists. Otherwise every column is wrapped, keeping the original order.
   */
  private fun modifyNestedTablesExtractionLogicIfNeeded(grid: CoreGrid<GridRow, GridColumn>,
                                                         columns: List<GridColumn>): List<GridColumn> {
    return if (isNestedTablesEnabled(grid)) {
      val nestedTableDataExtractor = getNestedTableDataExtractor(grid) ?: return columns
      columns.map { wrapColumnToEnableNestedTablesLoading(it, nestedTableDataExtractor) }
    }
    else {
      columns
    }
  }

  /**
   * Needs both a DataGridWithNestedTables grid and its support flag switched on.
   */
  private fun isNestedTablesEnabled(grid: CoreGrid<GridRow, GridColumn>) = grid is DataGridWithNestedTables && grid.isNestedTableSupportEnabled

  /**
   * Follows the same hookup-to-loader path as createDumpSource, but keeps the retriever only if it
   * also supports nested tables.
   */
  private fun getNestedTableDataExtractor(grid: CoreGrid<GridRow, GridColumn>): NestedTableDataRetrieverFromDataSource? {
    val dataHookup = (grid.dataHookup as? DSDataHookUp)
    val tableDataRetriever: DSTableDataRetrieverFromDataSource? = dataHookup?.loader?.tableDataRetrieverFromDataSource
    return tableDataRetriever as? NestedTableDataRetrieverFromDataSource
  }

  /**
   * Hierarchical extractor columns get the hierarchical wrapper; all other columns get the plain
   * one. Both wrappers receive the same retriever.
   */
  private fun wrapColumnToEnableNestedTablesLoading(column: GridColumn,
                                                    nestedTableDataRetriever: NestedTableDataRetrieverFromDataSource): GridColumn {
    return if (column is HierarchicalColumnsDataGridModel.ExtractorHierarchicalGridColumn) {
      NestedTableLoadingWrapperHierarchical(column, nestedTableDataRetriever)
    }
    else {
      NestedTableLoadingWrapper(column, nestedTableDataRetriever)
    }
  }

  /**
   * The name is lowercased first, so "Int64" and "int64" match alike. Branches are tried top to
   * bottom against exact names or prefixes. For example, "datetime64[ns]" matches the datetime
   * prefix and becomes temporal, and "category" is an exact object match. An unmatched name such
   * as "str" gives null, meaning no icon and unchanged filter choices.
   */
  private fun getColumnIconBasedOnType(type: String?): Icon? {
    if (type == null) return null
    val pandaDataUint8 = type.lowercase()
    val numericalTypes = setOf("uint8", "uint16", "uint32", "uint64",
                               "int8", "int16", "int32", "int64",
                               "float16", "float32", "float64",
                               "complex64", "complex128")

    return when {
      pandaDataUint8 in numericalTypes -> ScientificTablesIcons.ColumnTypes.NumericType
      //pandas sparse types
      pandaDataUint8.startsWith("sparse") -> ScientificTablesIcons.ColumnTypes.NumericType
      //pandas extension types
      pandaDataUint8.startsWith("decimal") -> ScientificTablesIcons.ColumnTypes.NumericType
      pandaDataUint8 in setOf("bool", "boolean", "binary") -> ScientificTablesIcons.ColumnTypes.BoolType
      pandaDataUint8 in setOf("object", "category") -> ScientificTablesIcons.ColumnTypes.ObjectType
      //nested and complex types
      pandaDataUint8.startsWith("interval") -> ScientificTablesIcons.ColumnTypes.ObjectType
      pandaDataUint8.startsWith("struct") -> ScientificTablesIcons.ColumnTypes.ObjectType
      pandaDataUint8.startsWith("array") -> ScientificTablesIcons.ColumnTypes.ObjectType
      pandaDataUint8.startsWith("list") -> ScientificTablesIcons.ColumnTypes.ObjectType
      pandaDataUint8.startsWith("categorical") -> ScientificTablesIcons.ColumnTypes.ObjectType
      pandaDataUint8.startsWith("null") -> ScientificTablesIcons.ColumnTypes.ObjectType
      //temporal types
      pandaDataUint8.startsWith("datetime") -> ScientificTablesIcons.ColumnTypes.TemporalType
      pandaDataUint8.startsWith("timedelta") -> ScientificTablesIcons.ColumnTypes.TemporalType
      pandaDataUint8.startsWith("period") -> ScientificTablesIcons.ColumnTypes.TemporalType
      pandaDataUint8 == "date" -> ScientificTablesIcons.ColumnTypes.TemporalType
      //Torch types
      pandaDataUint8.startsWith("torch") -> ScientificTablesIcons.ColumnTypes.NumericType
      //String types
      pandaDataUint8 in setOf("utf8", "string") -> ScientificTablesIcons.ColumnTypes.StringType
      else -> null
    }
  }

  /**
   * The inherited flag is checked first and overrides everything else. A model without nested
   * tables defers to that flag. While a static nested table is selected, no column can be sorted.
   * An unknown index, or a column holding nested tables, is not sortable.
   */
  override fun isSortingApplicable(columnIdx: ModelIndex<GridColumn>): Boolean {
    if (!isSortingApplicable) return false
    if (gridModel !is GridModelWithNestedTables) return isSortingApplicable
    if (gridModel.selectedNestedTable is StaticNestedTable) return false
    val column = gridModel.getColumn(columnIdx) ?: return false
    return !isColumnContainNestedTables(gridModel, column)
  }

  /**
   * A null model, or one without nested-table support, always reports false.
   */
  override fun isColumnContainNestedTables(gridModel: GridModel<GridRow, GridColumn>?, column: GridColumn): Boolean =
    gridModel is GridModelWithNestedTables && gridModel.isColumnContainsNestedTable(column)

  /**
   * The lambda accepts only DSGridColumn value columns; index columns and columns of any other
   * type are rejected by it.
   */
  override fun createColumnLayout(resultView: TableResultView, grid: DataGrid): GridColumnLayout<GridRow, GridColumn> {
    return EqualWidthGridColumnLayout<GridRow, GridColumn>(resultView, grid) { column ->
      column is DSGridColumn && !column.isIndexColumn
    }
  }

  /**
   * Non-DS columns and columns with a hidden type name keep the initial list. Numeric, temporal
   * and boolean columns drop the contains, starts-with and ends-with comparisons. Complex types
   * also drop the ordering comparisons, so "Complex128" keeps neither kind. Object, string and
   * unrecognised types keep the full initial list, with order preserved throughout.
   */
  fun getFilterComparisonTypeBasedOnColumnType(column: GridColumn?,
                                               initialFilterComparisonTypesList: List<FilterComparisonType>): List<FilterComparisonType> {
    val dsGridColumnDefinition = column as? DSGridColumn ?: return initialFilterComparisonTypesList

    val type = if (dsGridColumnDefinition.showTypeName) dsGridColumnDefinition.typeName else null
    if (type == null) return initialFilterComparisonTypesList
    val pandaDataUint8 = type.lowercase()
    val filterComparisonTypesWithoutStringRelatedComparisons = initialFilterComparisonTypesList.filter { it != FilterComparisonType.CONTAINS && it != FilterComparisonType.STARTS_WITH && it != FilterComparisonType.ENDS_WITH }

    return when (getColumnIconBasedOnType(type)) {
      ScientificTablesIcons.ColumnTypes.NumericType -> when (pandaDataUint8) {
        "complex64", "complex128" -> filterComparisonTypesWithoutStringRelatedComparisons.filter { it != FilterComparisonType.GREATER && it != FilterComparisonType.GREATER_OR_EQUAL && it != FilterComparisonType.LESS && it != FilterComparisonType.LESS_OR_EQUAL }
        else -> filterComparisonTypesWithoutStringRelatedComparisons
      }
      ScientificTablesIcons.ColumnTypes.TemporalType -> filterComparisonTypesWithoutStringRelatedComparisons
      ScientificTablesIcons.ColumnTypes.BoolType -> filterComparisonTypesWithoutStringRelatedComparisons
      else -> initialFilterComparisonTypesList
    }
  }


  /**
   * Each fragment ends with a semicolon, so fragments can be joined directly into one inline style
   * attribute.
   */
  private object TooltipsStyles {
    const val ALIGN_LEFT = "text-align: left;"
    const val PADDING_SEPARATOR = "height:4px; font-size:0px;"

    const val COMMON_SEPARATOR_STYLE = "border-spacing: 0; border-collapse: collapse;"
    const val RIGHT_COLUMN_BASIC_STYLE = "text-align: right; font-family: 'JetBrains Mono', monospace;"
  }

  /**
   * Each getter looks up a named theme colour and falls back to a fixed JBColor when the key is
   * missing.
   */
  object TooltipColors {
    val RED: Color get() = JBColor.namedColor("Label.errorForeground", JBColor.RED)
    val SEPARATOR: Color get() = JBColor.namedColor("ToolTip.borderColor", JBColor.GRAY)
    val GRAY: Color get() = JBColor.namedColor("ToolTip.infoForeground", JBColor.GRAY)
  }
}
