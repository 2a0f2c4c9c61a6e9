// Stand-in for the data grid's model of the user's edits: a read-only grid shows the hook-up's data as is.
package com.intellij.database.run.ui.grid;

import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridDataHookUpBase;
import com.intellij.database.datagrid.GridModel;
import com.intellij.database.datagrid.GridRow;
import com.intellij.database.datagrid.ModelIndex;
import com.intellij.database.datagrid.ModelIndexSet;
import com.intellij.openapi.Disposable;

import java.util.List;

public class GridMutationModel implements GridModel<GridRow, GridColumn> {
  private final GridDataHookUpBase<GridRow, GridColumn> myHookUp;

  public GridMutationModel(GridDataHookUpBase<GridRow, GridColumn> hookUp) {
    myHookUp = hookUp;
  }

  private GridModel<GridRow, GridColumn> data() { return myHookUp.getDataModel(); }

  @Override public List<GridColumn> getColumns() { return data().getColumns(); }
  @Override public List<GridColumn> getColumns(ModelIndexSet<GridColumn> columns) { return data().getColumns(columns); }
  @Override public GridColumn getColumn(ModelIndex<GridColumn> column) { return data().getColumn(column); }
  @Override public int getColumnCount() { return data().getColumnCount(); }
  @Override public int getRowCount() { return data().getRowCount(); }
  @Override public GridRow getRow(int index) { return data().getRow(index); }
  @Override public List<GridRow> getRows() { return data().getRows(); }
  @Override public ModelIndexSet<GridColumn> getColumnIndices() { return data().getColumnIndices(); }
  @Override public boolean isUpdatingNow() { return data().isUpdatingNow(); }
  @Override public void addListener(Listener<GridRow, GridColumn> listener, Disposable disposable) { data().addListener(listener, disposable); }
  @Override public List<GridColumn> getAllColumnsForExtraction(int... columns) { return data().getAllColumnsForExtraction(columns); }
}
