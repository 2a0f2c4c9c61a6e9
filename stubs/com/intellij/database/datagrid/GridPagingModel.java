// Stand-in for the data grid's paging model.
package com.intellij.database.datagrid;

public interface GridPagingModel<Row, Column> {
  int UNLIMITED_PAGE_SIZE = -1;

  int getPageSize();

  void setPageSize(int pageSize);

  int getPageStart();

  int getPageEnd();

  int getTotalRowCount();
}
