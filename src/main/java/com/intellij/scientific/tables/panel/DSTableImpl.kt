/*
 * Base table backed by a DataGrid and a DSGridLoader: the grid supplies the component and the
 * lifetime, and the loader holds the current retriever and does the loading. fetchData stores the
 * retriever on the loader before loading, so the load reads from the new source. An update reloads
 * the columns, and a first load fetches the first page. The returned callback belongs to the
 * request source created for that one load.
 */
package com.intellij.scientific.tables.panel

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.DataGridWithNestedTables
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.run.ui.DataAccessType
import com.intellij.database.run.ui.DataGridRequestPlace
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.NlsSafe
import com.intellij.scientific.tables.DSGridLoader
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource

import javax.swing.JComponent

abstract class DSTableImpl(
  val grid: DataGrid,
  val loader: DSGridLoader,
) : DSTable {

  override val component: JComponent
    get() = grid.getPanel().getComponent()

  override val disposable: Disposable
    get() = grid

  override fun fetchData(
    tableDataRetriever: DSTableDataRetrieverFromDataSource,
    isUpdate: Boolean
  ): ActionCallback {
    loader.tableDataRetrieverFromDataSource = tableDataRetriever
    val source = GridRequestSource(DataGridRequestPlace(grid))
    if (isUpdate) {
      loader.loadAndSetColumns(source)
    }
    else {
      loader.loadFirstPage(source)
    }
    return source.getActionCallback()
  }

  override fun setVisibleRowCount(v: Int) {
    grid.appearance.setResultViewVisibleRowCount(v)
  }

  override val tableDataRetrieverFromDataSource: DSTableDataRetrieverFromDataSource?
    get() = loader.tableDataRetrieverFromDataSource


  @NlsSafe
  override fun getDimensionsText(
    tableDataRetriever: DSTableDataRetrieverFromDataSource
  ): String? {
    // A static nested table reports the row and column counts of its model, mutations included.
    // For example, 10 rows and 3 columns give "10x3". Any other grid uses the retriever's own
    // text.
    if (grid is DataGridWithNestedTables && grid.isNestedTableStatic) {
      val model = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS)
      return model.getRowCount().toString() + "x" + model.columnCount
    } else
      return tableDataRetriever.dimensionText
  }
}
