// Stand-in for the data grid's paging model: page size, the shown page's first and last row (1-based), the row total.
package com.intellij.database.datagrid;

public class MultiPageModelImpl<Row, Column> implements MultiPageModel<Row, Column> {
  private int myPageSize = 100;
  private int myPageStart = 1;
  private int myPageEnd = 0;
  private int myTotal = 0;
  private boolean myPrecise;

  /**
   * Model and listener are ignored here, so page changes notify no one, unlike the platform's
   * model.
   */
  public MultiPageModelImpl(GridModel<Row, Column> model, Object listener) {
  }

  @Override
  public int getPageSize() {
    return myPageSize;
  }

  @Override
  public void setPageSize(int pageSize) {
    myPageSize = pageSize;
  }

  @Override
  public int getPageStart() {
    return myPageStart;
  }

  @Override
  public void setPageStart(int pageStart) {
    myPageStart = pageStart;
  }

  @Override
  public int getPageEnd() {
    return myPageEnd;
  }

  @Override
  public void setPageEnd(int pageEnd) {
    myPageEnd = pageEnd;
  }

  @Override
  public int getTotalRowCount() {
    return myTotal;
  }

  @Override
  public void setTotalRowCount(int count, boolean precise) {
    myTotal = count;
    myPrecise = precise;
  }

  @Override
  public boolean isTotalRowCountPrecise() {
    return myPrecise;
  }
}
