// Stand-in for the data grid's plain formatter: null shows as "null", arrays by their items, numbers and text as they are.
package com.intellij.database.extractors;

import com.intellij.database.datagrid.GridColumn;

import java.util.Arrays;

public class BaseObjectFormatter implements ObjectFormatter {
  @Override
  public String objectToString(Object value, GridColumn column) {
    if (value == null) return "null";
    if (value instanceof Object[] array) return Arrays.toString(array);
    return value.toString();
  }
}
