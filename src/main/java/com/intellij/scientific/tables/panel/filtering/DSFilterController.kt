/*
 * Connects a DSFilterView popup to the DSFilteringModel held by the grid's DSDataHookUp.
 * Construction wires the view's apply, delete, cancel and add-filter callbacks, and stores the
 * controller in the grid's user data under DS_TABLES_FILTER_CONTROLLER so later lookups reuse it.
 * Apply copies the view's filters into the model, reloads the first page through the hookup's
 * loader, then closes the popup. Delete clears both view and model before the same reload. A
 * data-model listener passes newly added columns to the view so its column choices stay current.
 */
package com.intellij.scientific.tables.panel.filtering

import com.intellij.database.datagrid.CoreGrid
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.ModelIndexSet
import com.intellij.database.run.ui.DataAccessType
import com.intellij.database.run.ui.DataGridRequestPlace
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Key
import com.intellij.scientific.tables.DSDataHookUp
import com.intellij.scientific.tables.DSFilteringModel

internal class DSFilterController(private val grid: DataGrid) {
  private val dataHookup: DSDataHookUp
  private val filteringModel: DSFilteringModel
  private val filteringView: DSFilterView

  init {
    // The cast throws ClassCastException unless the grid's hookup is a DSDataHookUp, so this
    // controller fits only grids backed by one.
    dataHookup = grid.dataHookup as DSDataHookUp
    filteringModel = dataHookup.dsFilteringModel
    this.filteringView = DSFilterView(grid, filteringModel.getColumns(), filteringModel.getComparisonTypes())
    filteringView.addOnApplyAction { applyAction() }
    filteringView.addOnDeleteAction { deleteAction() }
    filteringView.addOnCancelAction { filteringView.closePopUp() }
    filteringView.addOnAddFilterAction { filteringView.addNewFilter() }
    // Registering here lets DSOpenFilterAction find this instance through the grid instead of
    // building a second controller.
    grid.putUserData(DS_TABLES_FILTER_CONTROLLER, this)

    // Only column additions are handled; the other callbacks are left empty.
    grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).addListener(object : GridModel.Listener<GridRow, GridColumn> {
      override fun columnsAdded(columnsIndexSet: ModelIndexSet<GridColumn>?) {
        // Null or empty sets return early, so the view never receives an empty column batch.
        if (columnsIndexSet == null || columnsIndexSet.size() == 0) return
        filteringView.columnsAddedToTable(filteringModel.getColumns(columnsIndexSet))
      }

      override fun columnsRemoved(columns: ModelIndexSet<GridColumn>) {}
      override fun rowsAdded(rows: ModelIndexSet<GridRow>) {}
      override fun rowsRemoved(rows: ModelIndexSet<GridRow>) {}
      override fun cellsUpdated(rows: ModelIndexSet<GridRow>, columns: ModelIndexSet<GridColumn>, place: GridRequestSource.RequestPlace) {}
    }, grid)
  }

  private fun applyAction() {
    val filters = filteringView.getFilters()
    filteringModel.setFilters(filters)
    // Loading the first page again makes the grid fetch data under the newly set filters.
    updateTable()
    filteringView.closePopUp()
  }

  private fun deleteAction() {
    filteringView.clearFilters()
    filteringModel.clearFilters()
    updateTable()
    filteringView.closePopUp()
  }

  /**
   * Only a null result counts as unfiltered; an empty but non-null value still reports filters as
   * applied.
   */
  fun isFiltersApplied(): Boolean = filteringModel.getAppliedFilters() != null

  fun createFiltersPopup(): JBPopup? {
    // Returning null while a popup is open stops a second one from being created, so callers must
    // handle null.
    if (filteringView.isPopupOpened()) return null
    val appliedFilters = filteringModel.getAppliedFilters()
    return filteringView.createPopUp(appliedFilters)
  }

  private fun updateTable() {
    dataHookup.getLoader().loadFirstPage(GridRequestSource(DataGridRequestPlace(grid as CoreGrid<*, *>?)))
  }

  companion object {
    @JvmField
    val DS_TABLES_FILTER_CONTROLLER: Key<DSFilterController> = Key<DSFilterController>("DS_TABLES_FILTER_CONTROLLER")
  }
}
