// Stand-in for the data grid's sorting model: the ordering the user asked for and the one applied.
package com.intellij.database.datagrid;

import java.util.List;

public interface GridSortingModel<Row, Column> {
  boolean isSortingEnabled();

  boolean supportsAdditiveSorting();

  String getAppliedSortingText();

  List<RowSortOrder<ModelIndex<Column>>> getOrdering();

  void setOrdering(List<RowSortOrder<ModelIndex<Column>>> ordering);

  /** Makes the ordering asked for the applied one. */
  void apply();

  List<RowSortOrder<ModelIndex<Column>>> getAppliedOrdering();
}
