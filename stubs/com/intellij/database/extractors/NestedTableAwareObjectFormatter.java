// Stand-in for the data grid's formatter that shows a nested table by its size.
package com.intellij.database.extractors;

import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.NestedTable;

public class NestedTableAwareObjectFormatter extends BaseObjectFormatter {
  @Override
  public String objectToString(Object value, GridColumn column) {
    if (value instanceof NestedTable table) return "[" + table.getTotalRowsNum() + " rows x " + table.getColumnsNum() + " columns]";
    return super.objectToString(value, column);
  }
}
