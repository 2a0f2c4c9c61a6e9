// Stand-in for the data grid's loader of pages.
package com.intellij.database.datagrid;

public interface GridLoader {
  void loadFirstPage(GridRequestSource source);

  void load(GridRequestSource source, int offset);
}
