// Stand-in for the data grid's list model of grid rows and columns.
package com.intellij.database.datagrid;

import java.util.function.BiPredicate;

public class DataGridListModel extends GridListModelBase<GridRow, GridColumn> {
  private final BiPredicate<Object, Object> myValuesEqual;

  public DataGridListModel(BiPredicate<Object, Object> valuesEqual) {
    myValuesEqual = valuesEqual;
  }

  public boolean valuesEqual(Object a, Object b) {
    return myValuesEqual.test(a, b);
  }
}
