// Stand-in for the data grid's list of cell renderer factories, kept on the grid.
package com.intellij.database.run.ui.grid.renderers;

import com.intellij.database.datagrid.DataGrid;
import com.intellij.openapi.util.Key;

import java.util.List;

public class GridCellRendererFactories {
  private static final Key<GridCellRendererFactories> KEY = Key.create("GridCellRendererFactories");
  private final List<GridCellRendererFactory> myFactories;

  public GridCellRendererFactories(List<GridCellRendererFactory> factories) {
    myFactories = factories;
  }

  public List<GridCellRendererFactory> getFactories() {
    return myFactories;
  }

  public static void set(DataGrid grid, GridCellRendererFactories factories) {
    grid.putUserData(KEY, factories);
  }

  public static GridCellRendererFactories get(DataGrid grid) {
    return grid.getUserData(KEY);
  }
}
