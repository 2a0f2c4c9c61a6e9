// Stand-in for the data grid's nested table whose rows are loaded on demand.
package com.intellij.database.datagrid;

import java.util.ArrayList;
import java.util.List;

public class DynamicNestedTable extends StaticNestedTable {
  private final List<String> myNames;
  private final List<String> myTypes;

  public DynamicNestedTable(List<String> columnNames, List<String> columnTypes,
                            HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode hierarchy, List<? extends GridRow> rows, int totalRows) {
    super(columnNames, columnTypes, hierarchy, rows, totalRows);
    myNames = columnNames;
    myTypes = columnTypes;
  }

  /** The same columns and size, with the rows loaded so far. */
  public DynamicNestedTable shallowCopy() {
    return new DynamicNestedTable(myNames, myTypes, getColumnsHierarchy(), new ArrayList<>(getRows()), getTotalRowsNum());
  }
}
