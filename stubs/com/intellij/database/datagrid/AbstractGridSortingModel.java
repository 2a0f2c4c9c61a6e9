// Stand-in for the data grid's base sorting model.
package com.intellij.database.datagrid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public abstract class AbstractGridSortingModel<Row, Column> implements GridSortingModel<Row, Column> {
  private List<RowSortOrder<ModelIndex<Column>>> myOrdering = new ArrayList<>();
  private List<RowSortOrder<ModelIndex<Column>>> myApplied = new ArrayList<>();

  protected AbstractGridSortingModel(Supplier<?> gridSupplier) {
  }

  @Override
  public List<RowSortOrder<ModelIndex<Column>>> getOrdering() {
    return new ArrayList<>(myOrdering);
  }

  @Override
  public void setOrdering(List<RowSortOrder<ModelIndex<Column>>> ordering) {
    myOrdering = new ArrayList<>(ordering);
  }

  @Override
  public void apply() {
    myApplied = new ArrayList<>(myOrdering);
  }

  @Override
  public List<RowSortOrder<ModelIndex<Column>>> getAppliedOrdering() {
    return new ArrayList<>(myApplied);
  }
}
