// Stand-in for the data grid's nested table whose rows are all at hand.
package com.intellij.database.datagrid;

import java.util.ArrayList;
import java.util.List;

public class StaticNestedTable implements NestedTable {
  private final List<String> myColumnNames;
  private final List<String> myColumnTypes;
  private final HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode myHierarchy;
  private final List<GridRow> myRows;
  private final int myTotalRows;

  public StaticNestedTable(List<String> columnNames, List<String> columnTypes,
                           HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode hierarchy, List<? extends GridRow> rows, int totalRows) {
    myColumnNames = columnNames;
    myColumnTypes = columnTypes;
    myHierarchy = hierarchy;
    myRows = new ArrayList<>(rows);
    myTotalRows = totalRows;
  }

  @Override
  public int getTotalRowsNum() {
    return myTotalRows;
  }

  @Override
  public int getRowsNum() {
    return myRows.size();
  }

  @Override
  public int getColumnsNum() {
    return myColumnNames.size();
  }

  @Override
  public String getColumnName(int index) {
    return myColumnNames.get(index);
  }

  @Override
  public String getColumnTypeName(int index) {
    return index < myColumnTypes.size() ? myColumnTypes.get(index) : null;
  }

  @Override
  public HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode getColumnsHierarchy() {
    return myHierarchy;
  }

  @Override
  public List<GridRow> getRows() {
    return new ArrayList<>(myRows);
  }

  @Override
  public void insertRows(int index, List<? extends GridRow> rows) {
    for (int i = 0; i < rows.size(); i++) {
      if (index + i < myRows.size()) myRows.set(index + i, rows.get(i));
      else myRows.add(rows.get(i));
    }
  }

  @Override
  public String toString() {
    return "[" + myTotalRows + " rows x " + getColumnsNum() + " columns]";
  }
}
