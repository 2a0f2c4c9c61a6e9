/*
 * Adapts the grid helper for grids whose columns may be hierarchical by passing every call to the
 * wrapped GridHelperImpl except two overrides. It refuses to sort columns together. Tooltips for
 * hierarchical columns show only the column's full name path, joined with dots and in bold, while
 * other columns use super's tooltip.
 */
package com.intellij.scientific.tables.panel

import com.intellij.database.datagrid.CoreGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridHelper
import com.intellij.database.datagrid.GridHelperImpl
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.HierarchicalColumnsDataGridModel
import com.intellij.database.datagrid.ModelIndex
import com.intellij.database.run.ui.DataAccessType
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.util.text.StringUtil

internal class HierarchicalGridHelper(delegate: GridHelperImpl): GridHelper by delegate {

    /**
     * Returns false whatever the existing ordering or new columns are, including a null newColumns
     * list.
     */
    override fun canSortTogether(grid: CoreGrid<GridRow, GridColumn>,
                                 oldOrdering: List<ModelIndex<GridColumn>>,
                                 newColumns: List<ModelIndex<GridColumn>>?): Boolean {
        return false
    }

    override fun getColumnTooltipHtml(grid: CoreGrid<GridRow, GridColumn>, columnIdx: ModelIndex<GridColumn>): String? {
        // Reads the column from the model view that includes pending edits, and an index with no
        // column gives a null tooltip.
        val column: GridColumn? = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).getColumn(columnIdx)
        return when {
            column == null -> null
            // For example, a full name of a, b, c gives a bold a.b.c wrapped in an html tag.
            column is HierarchicalColumnsDataGridModel.HierarchicalGridColumn -> composeNameOnlyColumnTooltipHtml(column.getFullyQualifiedName().joinToString("."))
            else -> super.getColumnTooltipHtml(grid, columnIdx)
        }
    }

    @NlsSafe
    private fun composeNameOnlyColumnTooltipHtml(name: String): String {
        val builder = HtmlBuilder()
        // An empty name still gives an html wrapper, only with no text inside.
        if (StringUtil.isNotEmpty(name)) {
            builder.append(HtmlChunk.text(name).bold())
        }
        return builder.wrapWith("html").toString()
    }
}
