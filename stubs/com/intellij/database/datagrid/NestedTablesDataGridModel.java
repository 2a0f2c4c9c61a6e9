// Stand-in for the data grid's model with nested tables: the shown table is the top one or a nested one entered.
package com.intellij.database.datagrid;

import java.util.Objects;

public class NestedTablesDataGridModel extends GridListModelBase<GridRow, GridColumn> implements GridModelWithNestedTables {
  private NestedTable mySelectedNestedTable;

  public NestedTablesDataGridModel(DataGridListModel model) {
  }

  protected NestedTablesDataGridModel() {
  }

  public void setSelectedNestedTable(NestedTable table) {
    mySelectedNestedTable = table;
  }

  @Override
  public NestedTable getSelectedNestedTable() {
    return mySelectedNestedTable;
  }

  @Override
  public boolean isColumnContainsNestedTable(GridColumn column) {
    for (GridRow row : getRows()) {
      if (column.getValue(row) instanceof NestedTable) return true;
    }
    return false;
  }

  public static final class NestedTableCellCoordinate {
    private final GridRow myRow;
    private final GridColumn myColumn;

    public NestedTableCellCoordinate(GridRow row, GridColumn column) {
      myRow = row;
      myColumn = column;
    }

    public GridRow getRow() {
      return myRow;
    }

    public GridColumn getColumn() {
      return myColumn;
    }

    public int getRowNum() {
      return myRow.getRowNum();
    }

    public int getColumnNum() {
      return myColumn.getColumnNumber();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof NestedTableCellCoordinate other && other.getRowNum() == getRowNum() && other.getColumnNum() == getColumnNum();
    }

    @Override
    public int hashCode() {
      return Objects.hash(getRowNum(), getColumnNum());
    }
  }
}
