// Stand-in for the data grid's nested table: a table held in one cell of another table.
package com.intellij.database.datagrid;

import java.util.List;

public interface NestedTable {
  int getTotalRowsNum();

  int getRowsNum();

  int getColumnsNum();

  String getColumnName(int index);

  String getColumnTypeName(int index);

  HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode getColumnsHierarchy();

  List<GridRow> getRows();

  /** Puts [rows] at [index] on, over the rows already there. */
  void insertRows(int index, List<? extends GridRow> rows);
}
