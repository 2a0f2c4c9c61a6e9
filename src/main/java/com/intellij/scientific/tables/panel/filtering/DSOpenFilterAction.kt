/*
 * A toggle action that opens the filter popup for dynamic DS tables with statistics, and shows as
 * selected while filters are applied. Its update runs on a background thread and enables the
 * action only when the table's data retriever reports a dynamic table with filter support.
 * isSelected and setSelected bail out unless that enabled state holds. Both get the grid's
 * DSFilterController from its user data or create one, which registers itself. setSelected then
 * places the popup at the grid panel's top-right corner, below its top component.
 */
package com.intellij.scientific.tables.panel.filtering

import com.intellij.database.DatabaseDataKeys
import com.intellij.database.datagrid.DataGrid
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.DSTableWithStatistics
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.util.preferredWidth

import java.awt.Point

internal class DSOpenFilterAction : DumbAwareToggleAction() {

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val dsTable = e.getData(DS_TABLE_DATA_KEY)
    val tableDataRetriever = dsTable?.tableDataRetrieverFromDataSource
    // This false default never matters on its own, because the next line returns first when the
    // retriever is missing.
    val isDynamicTable = tableDataRetriever?.isDynamicTable ?: false
    // Without a data retriever the presentation is left untouched
    val isFiltersSupported = tableDataRetriever?.isFiltersSupported() ?: return
    val enableAction = isDynamicTable && dsTable is DSTableWithStatistics && isFiltersSupported
    e.presentation.setEnabledAndVisible(enableAction)
    if (!enableAction) return
    // Reached only when enabled, so the toggle's selected state is computed only for supported
    // tables.
    super.update(e)
  }

  override fun isSelected(e: AnActionEvent): Boolean {
    if (!e.presentation.isEnabledAndVisible) return false
    val table = e.getData(DS_TABLE_DATA_KEY) ?: return false
    if (table is DSTableWithStatistics) {
      val grid = table.grid ?: return false
      val dataContext = e.dataContext
      val controller = getOrCreateFilterController(dataContext, grid)
      return controller.isFiltersApplied()
    }
    return false
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    if (!e.presentation.isEnabledAndVisible) return
    val table = e.getData(DS_TABLE_DATA_KEY) ?: return
    if (table is DSTableWithStatistics) {
      val grid = table.grid ?: return
      val dataContext = e.dataContext
      val controller = getOrCreateFilterController(dataContext, grid)
      // Null while a popup is already open, so a repeated click does nothing.
      val popup = controller.createFiltersPopup() ?: return
      // x right-aligns the popup with the panel: an 800-pixel panel and a 300-pixel popup give x =
      // 500. y is the top component's height, or 10 when there is none.
      val point = RelativePoint(grid.panel.component,
                                Point(grid.panel.component.size.width - popup.content.preferredWidth,
                                      grid.panel.topComponent?.height ?: 10))
      popup.show(point)
    }
  }

  private fun getOrCreateFilterController(dataContext: DataContext, grid: DataGrid): DSFilterController {
    // The lookup uses the grid from the data context. If that grid has no controller, a new one is
    // built for the passed grid.
    val controller = findFilterViewPanelNew(dataContext) ?: DSFilterController(grid)
    return controller
  }

  private fun findFilterViewPanelNew(context: DataContext): DSFilterController? {
    val grid: DataGrid = context.getData(DatabaseDataKeys.DATA_GRID_KEY) ?: return null
    return grid.getUserData(DSFilterController.DS_TABLES_FILTER_CONTROLLER)
  }
}
