// Stand-in for the data grid that shows nested tables.
package com.intellij.database.datagrid;

public interface DataGridWithNestedTables extends DataGrid {
  boolean isNestedTableSupportEnabled();

  boolean isNestedTableStatic();
}
