// Stand-in for the data grid's model whose cells may hold nested tables.
package com.intellij.database.datagrid;

public interface GridModelWithNestedTables extends GridModel<GridRow, GridColumn> {
  NestedTable getSelectedNestedTable();

  boolean isColumnContainsNestedTable(GridColumn column);
}
