// Stand-in for the data grid's model updater: loaders set columns and add rows through it.
package com.intellij.database.run.ui.grid;

import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridRow;

import java.util.List;

public interface GridModelUpdater {
  void setColumns(List<? extends GridColumn> columns);

  void addRows(List<? extends GridRow> rows);

  void removeRows();
}
