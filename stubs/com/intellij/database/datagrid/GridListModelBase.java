// Stand-in for the data grid's list model: columns and rows kept in memory; listeners are told of every change.
package com.intellij.database.datagrid;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class GridListModelBase<Row, Column> implements GridModel<Row, Column> {
  private final List<Column> myColumns = new ArrayList<>();
  private final List<Row> myRows = new ArrayList<>();
  private final List<Listener<Row, Column>> myListeners = new CopyOnWriteArrayList<>();

  public void setColumns(List<? extends Column> columns) {
    int old = myColumns.size();
    myColumns.clear();
    if (old > 0) myListeners.forEach(l -> l.columnsRemoved(ModelIndexSet.range(0, old)));
    myColumns.addAll(columns);
    myListeners.forEach(l -> l.columnsAdded(ModelIndexSet.range(0, myColumns.size())));
  }

  public void addRows(List<? extends Row> rows) {
    int from = myRows.size();
    myRows.addAll(rows);
    myListeners.forEach(l -> l.rowsAdded(ModelIndexSet.range(from, myRows.size())));
  }

  public void clearRows() {
    int old = myRows.size();
    myRows.clear();
    if (old > 0) myListeners.forEach(l -> l.rowsRemoved(ModelIndexSet.range(0, old)));
  }

  @Override
  public List<Column> getColumns() {
    return new ArrayList<>(myColumns);
  }

  @Override
  public List<Column> getColumns(ModelIndexSet<Column> columns) {
    List<Column> result = new ArrayList<>();
    for (int i : columns.asArray()) if (i < myColumns.size()) result.add(myColumns.get(i));
    return result;
  }

  @Override
  public Column getColumn(ModelIndex<Column> column) {
    int i = column.asInteger();
    return i >= 0 && i < myColumns.size() ? myColumns.get(i) : null;
  }

  @Override
  public int getColumnCount() {
    return myColumns.size();
  }

  @Override
  public int getRowCount() {
    return myRows.size();
  }

  @Override
  public Row getRow(int index) {
    return myRows.get(index);
  }

  @Override
  public List<Row> getRows() {
    return new ArrayList<>(myRows);
  }

  @Override
  public ModelIndexSet<Column> getColumnIndices() {
    return ModelIndexSet.range(0, myColumns.size());
  }

  @Override
  public boolean isUpdatingNow() {
    return false;
  }

  @Override
  public void addListener(Listener<Row, Column> listener, Disposable disposable) {
    myListeners.add(listener);
    Disposer.register(disposable, () -> myListeners.remove(listener));
  }

  @Override
  public List<Column> getAllColumnsForExtraction(int... columns) {
    return columns.length == 0 ? getColumns() : getColumns(ModelIndexSet.of(columns));
  }
}
