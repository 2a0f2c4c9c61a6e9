// Stand-in for the data grid's updater of a list model.
package com.intellij.database.run.ui.grid;

import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridListModelBase;
import com.intellij.database.datagrid.GridRow;

import java.util.List;

public class GridStorageAndModelUpdater implements GridModelUpdater {
  private final GridListModelBase<GridRow, GridColumn> myModel;

  public GridStorageAndModelUpdater(GridListModelBase<GridRow, GridColumn> model, GridMutationModel mutationModel, Object storage) {
    myModel = model;
  }

  @Override
  public void setColumns(List<? extends GridColumn> columns) {
    myModel.setColumns(columns);
  }

  @Override
  public void addRows(List<? extends GridRow> rows) {
    myModel.addRows(rows);
  }

  @Override
  public void removeRows() {
    myModel.clearRows();
  }
}
