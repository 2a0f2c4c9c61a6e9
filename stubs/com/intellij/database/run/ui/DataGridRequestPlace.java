// Stand-in for the data grid's request place: the grid a load is for.
package com.intellij.database.run.ui;

import com.intellij.database.datagrid.CoreGrid;
import com.intellij.database.datagrid.GridRequestSource;

public class DataGridRequestPlace implements GridRequestSource.RequestPlace {
  private final CoreGrid<?, ?> myGrid;

  public DataGridRequestPlace(CoreGrid<?, ?> grid) {
    myGrid = grid;
  }

  public CoreGrid<?, ?> getGrid() {
    return myGrid;
  }
}
