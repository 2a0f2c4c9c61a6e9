// Stand-in for the data grid's cell renderer factory of that kind; the grid draws cells through its object formatter.
package com.intellij.database.run.ui.grid.renderers;

import com.intellij.database.datagrid.DataGrid;

public class DefaultTextRendererFactory implements GridCellRendererFactory {
  public DefaultTextRendererFactory(DataGrid grid) {
  }
}
