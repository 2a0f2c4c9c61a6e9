// Stand-in for the data grid's cell editing helper, kept on the grid.
package com.intellij.database.run.ui.grid.editors;

import com.intellij.database.datagrid.DataGrid;
import com.intellij.openapi.util.Key;

import java.util.Objects;

public interface GridCellEditorHelper {
  Key<GridCellEditorHelper> KEY = Key.create("GridCellEditorHelper");

  static boolean areValuesEqual(Object a, Object b) {
    return Objects.deepEquals(a, b);
  }

  static void set(DataGrid grid, GridCellEditorHelper helper) {
    grid.putUserData(KEY, helper);
  }
}
