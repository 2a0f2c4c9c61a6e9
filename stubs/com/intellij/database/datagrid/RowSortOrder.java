// Stand-in for the data grid's sort order of one column.
package com.intellij.database.datagrid;

public final class RowSortOrder<T> {
  public enum Type { ASC, DESC, UNSORTED }

  private final T myColumn;
  private final Type myOrder;

  public RowSortOrder(T column, Type order) {
    myColumn = column;
    myOrder = order;
  }

  public T getColumn() {
    return myColumn;
  }

  public Type getOrder() {
    return myOrder;
  }
}
