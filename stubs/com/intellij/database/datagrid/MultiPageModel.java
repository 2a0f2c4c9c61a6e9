// Stand-in for the data grid's paging model that a loader moves through.
package com.intellij.database.datagrid;

public interface MultiPageModel<Row, Column> extends GridPagingModel<Row, Column> {
  void setPageStart(int pageStart);

  void setPageEnd(int pageEnd);

  void setTotalRowCount(int count, boolean precise);

  boolean isTotalRowCountPrecise();
}
