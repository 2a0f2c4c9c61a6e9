// Stand-in for the data grid's row: values by column number.
package com.intellij.database.datagrid;

public interface GridRow {
  Object getValue(int columnNum);

  int getRowNum();

  int getSize();

  static Object[] getValues(GridRow row) {
    Object[] values = new Object[row.getSize()];
    for (int i = 0; i < values.length; i++) values[i] = row.getValue(i);
    return values;
  }
}
