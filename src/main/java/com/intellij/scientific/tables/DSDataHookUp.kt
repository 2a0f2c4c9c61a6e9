/*
 * Builds and holds the grid's data, paging, sorting, loading and filtering models for one table
 * view, choosing flat or nested-table variants from a single flag. With the flag on, the list
 * model is wrapped for nested tables and hierarchical columns, and the pager, loader, updater and
 * sorter are the matching nested-aware kinds. The grid framework reads these models through the
 * overridden getters, while the filtering model and its history calls sit on top of the loader and
 * data model.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.DataGridListModel
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataHookUpBase
import com.intellij.database.datagrid.GridListModelBase
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridModelWithNestedTables
import com.intellij.database.datagrid.GridPagingModel
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.GridSortingModel
import com.intellij.database.datagrid.HierarchicalColumnsDataGridModel
import com.intellij.database.datagrid.MultiPageModel
import com.intellij.database.datagrid.MultiPageModelImpl
import com.intellij.database.datagrid.NestedTableGridPagingModel
import com.intellij.database.datagrid.NestedTablesDataGridModel
import com.intellij.database.datagrid.NestedTablesSortingModel
import com.intellij.database.run.ui.grid.GridModelUpdater
import com.intellij.database.run.ui.grid.GridMutationModel
import com.intellij.database.run.ui.grid.GridStorageAndModelUpdater
import com.intellij.database.run.ui.grid.HierarchicalGridStorageAndModelUpdater
import com.intellij.database.run.ui.grid.editors.GridCellEditorHelper
import com.intellij.openapi.project.Project
import com.intellij.scientific.tables.api.FilterExpression

class DSDataHookUp(project: Project, enableHierarchicalSupport: Boolean = false) : GridDataHookUpBase<GridRow, GridColumn>(
  project) {

  /**
   * Wrapping happens once here; every later factory relies on this model being hierarchical
   * exactly when the flag is set.
   */
  private val model = wrapIntoHierarchicalModelIfNeeded(DataGridListModel(GridCellEditorHelper::areValuesEqual), enableHierarchicalSupport)
  private val mutationModel = GridMutationModel(this)
  /**
   * Top-level paging over the mutation model; in nested mode it is wrapped rather than replaced.
   */
  private val topLevelPageModel = MultiPageModelImpl<GridRow, GridColumn>(mutationModel, null)
  private val pageModel = createNestedTablesPagingModelWrapperIfNeeded(model, topLevelPageModel, enableHierarchicalSupport)
  /**
   * Picks the updater by the model's actual type, which matches the flag because the model was
   * wrapped from it.
   */
  private val modelUpdater = createHierarchicalModelUpdaterIfNeeded(model, mutationModel, project)
  /**
   * Properties initialize in declaration order, so the loader must come after pageModel and
   * modelUpdater, which it receives, and before the filtering model that takes it.
   */
  private val loader: DSGridLoader = createNestedTableLoaderIfNeeded(enableHierarchicalSupport)

  private val sortingModel = createNestedTablesSortingModelIfNeeded(enableHierarchicalSupport)
  val dsFilteringModel = createFilteringModel()
  override fun getLoader(): DSGridLoader {
    return loader
  }

  override fun getMutationModel(): GridModel<GridRow, GridColumn> {
    return mutationModel
  }

  override fun getDataModel(): GridModel<GridRow, GridColumn> {
    return model
  }

  override fun getSortingModel(): GridSortingModel<GridRow, GridColumn> {
    return sortingModel
  }

  override fun getPageModel(): GridPagingModel<GridRow, GridColumn> {
    return pageModel
  }

  fun getDSFilteringModel(): DSFilteringModel {
    return dsFilteringModel
  }

  private fun createFilteringModel(): DSFilteringModel {
    return DSFilteringModel(loader, model)
  }

  private fun createNestedTableLoaderIfNeeded(enableHierarchicalSupport: Boolean): DSGridLoader {
    return if (enableHierarchicalSupport)
      NestedTablesAwareGridLoaderImpl(this, pageModel, modelUpdater)
    else
      DSGridLoader(this, pageModel, modelUpdater)
  }

  private fun createNestedTablesSortingModelIfNeeded(enableHierarchicalSupport: Boolean): GridSortingModel<GridRow, GridColumn> {
    return if (enableHierarchicalSupport)
      // The lambdas read loader only when called, so the sorter fetches the loader's current data
      // retriever rather than one captured at construction.
      NestedTablesSortingModel { DSSortingModel { loader.tableDataRetrieverFromDataSource } }
    else
      DSSortingModel { loader.tableDataRetrieverFromDataSource }
  }

  private fun wrapIntoHierarchicalModelIfNeeded(model: DataGridListModel, enableHierarchicalSupport: Boolean): GridListModelBase<GridRow, GridColumn> {
    return if (enableHierarchicalSupport)
      HierarchicalColumnsDataGridModel(NestedTablesDataGridModel(model))
    else
      model
  }

  private fun createHierarchicalModelUpdaterIfNeeded(model: GridListModelBase<GridRow, GridColumn>, mutationModel: GridMutationModel,
                                                                      project: Project): GridModelUpdater {
    return if (model is HierarchicalColumnsDataGridModel)
       HierarchicalGridStorageAndModelUpdater(model, mutationModel, null, project)
    else
      GridStorageAndModelUpdater(model, mutationModel, null)
  }

  private fun createNestedTablesPagingModelWrapperIfNeeded(model: GridListModelBase<GridRow, GridColumn>,
                                                           pageModel: MultiPageModel<GridRow, GridColumn>, enableHierarchicalSupport: Boolean): MultiPageModel<GridRow, GridColumn> {
    return if (enableHierarchicalSupport)
      // Reached only when the flag is on, so the model here is the hierarchical wrapper built for
      // nested tables; the flat model never meets this cast.
      NestedTableGridPagingModel(model as GridModelWithNestedTables, pageModel)
    else
      pageModel
  }


  /**
   * Both history calls delegate to the filtering model, so filter history lives with that model
   * and is shared by every caller of this hook-up.
   */
  fun logToHistoryFiltering(appliedFilters: FilterExpression?) = dsFilteringModel.logFilterToHistory(appliedFilters)

  fun getFilteringFromHistory(): FilterExpression? = dsFilteringModel.getPreviousFilterOrNull()

}
