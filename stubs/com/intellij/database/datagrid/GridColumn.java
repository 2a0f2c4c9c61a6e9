// Stand-in for the data grid's column: a name, an SQL type and the cell value it reads from a row.
package com.intellij.database.datagrid;

public interface GridColumn {
  int getColumnNumber();

  int getType();

  String getName();

  String getTypeName();

  default Object getValue(GridRow row) {
    return row.getValue(getColumnNumber());
  }
}
