// Stand-in for the data grid's sorting model with nested tables: sorts the table shown through a model made for it.
package com.intellij.database.datagrid;

import java.util.List;
import java.util.function.Supplier;

public class NestedTablesSortingModel implements GridSortingModel<GridRow, GridColumn> {
  private final GridSortingModel<GridRow, GridColumn> myCurrent;

  public NestedTablesSortingModel(Supplier<GridSortingModel<GridRow, GridColumn>> factory) {
    myCurrent = factory.get();
  }

  @Override public boolean isSortingEnabled() { return myCurrent.isSortingEnabled(); }
  @Override public boolean supportsAdditiveSorting() { return myCurrent.supportsAdditiveSorting(); }
  @Override public String getAppliedSortingText() { return myCurrent.getAppliedSortingText(); }
  @Override public List<RowSortOrder<ModelIndex<GridColumn>>> getOrdering() { return myCurrent.getOrdering(); }
  @Override public void setOrdering(List<RowSortOrder<ModelIndex<GridColumn>>> ordering) { myCurrent.setOrdering(ordering); }
  @Override public void apply() { myCurrent.apply(); }
  @Override public List<RowSortOrder<ModelIndex<GridColumn>>> getAppliedOrdering() { return myCurrent.getAppliedOrdering(); }
}
