// Stand-in for the data grid's paging model of a model with nested tables: pages the table shown now.
package com.intellij.database.datagrid;

public class NestedTableGridPagingModel implements MultiPageModel<GridRow, GridColumn> {
  private final MultiPageModel<GridRow, GridColumn> myDelegate;

  public NestedTableGridPagingModel(GridModelWithNestedTables model, MultiPageModel<GridRow, GridColumn> topLevel) {
    myDelegate = topLevel;
  }

  @Override public int getPageSize() { return myDelegate.getPageSize(); }
  @Override public void setPageSize(int pageSize) { myDelegate.setPageSize(pageSize); }
  @Override public int getPageStart() { return myDelegate.getPageStart(); }
  @Override public void setPageStart(int pageStart) { myDelegate.setPageStart(pageStart); }
  @Override public int getPageEnd() { return myDelegate.getPageEnd(); }
  @Override public void setPageEnd(int pageEnd) { myDelegate.setPageEnd(pageEnd); }
  @Override public int getTotalRowCount() { return myDelegate.getTotalRowCount(); }
  @Override public void setTotalRowCount(int count, boolean precise) { myDelegate.setTotalRowCount(count, precise); }
  @Override public boolean isTotalRowCountPrecise() { return myDelegate.isTotalRowCountPrecise(); }
}
