// Stand-in for the data grid's column layout: sets the column widths of the result view.
package com.intellij.database.datagrid;

public interface GridColumnLayout<Row, Column> {
  void doLayout();
}
