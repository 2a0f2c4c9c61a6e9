// Stand-in for the data grid's consumer of produced columns and rows.
package com.intellij.database.datagrid;

import java.util.List;

public interface DataConsumer {
  void setColumns(GridDataRequest.Context context, GridColumn[] columns);

  void addRows(GridDataRequest.Context context, List<? extends GridRow> rows);

  void afterLastRowAdded(GridDataRequest.Context context, int total);

  final class Row implements GridRow {
    private final int myRowNum;
    private final Object[] myValues;

    private Row(int rowNum, Object[] values) {
      myRowNum = rowNum;
      myValues = values;
    }

    public static Row create(int rowNum, Object[] values) {
      return new Row(rowNum, values);
    }

    @Override
    public Object getValue(int columnNum) {
      return columnNum < myValues.length ? myValues[columnNum] : null;
    }

    @Override
    public int getRowNum() {
      return myRowNum;
    }

    @Override
    public int getSize() {
      return myValues.length;
    }
  }
}
