// Stand-in for the data grid's result view.
package com.intellij.database.datagrid;

public interface ResultView {
  boolean isTransposed();
}
