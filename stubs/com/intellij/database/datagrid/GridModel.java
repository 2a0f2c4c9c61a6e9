// Stand-in for the data grid's model: its columns and rows, with listeners told of changes.
package com.intellij.database.datagrid;

import com.intellij.openapi.Disposable;

import java.util.List;

public interface GridModel<Row, Column> {
  List<Column> getColumns();

  List<Column> getColumns(ModelIndexSet<Column> columns);

  Column getColumn(ModelIndex<Column> column);

  int getColumnCount();

  int getRowCount();

  Row getRow(int index);

  List<Row> getRows();

  ModelIndexSet<Column> getColumnIndices();

  boolean isUpdatingNow();

  void addListener(Listener<Row, Column> listener, Disposable disposable);

  /** The columns at [columns]; all columns when none are given. */
  List<Column> getAllColumnsForExtraction(int... columns);

  interface Listener<Row, Column> {
    void columnsAdded(ModelIndexSet<Column> columns);

    void columnsRemoved(ModelIndexSet<Column> columns);

    void rowsAdded(ModelIndexSet<Row> rows);

    void rowsRemoved(ModelIndexSet<Row> rows);

    void cellsUpdated(ModelIndexSet<Row> rows, ModelIndexSet<Column> columns, GridRequestSource.RequestPlace place);
  }
}
