// Stand-in for the data grid's cell renderer factory.
package com.intellij.database.run.ui.grid.renderers;

public interface GridCellRendererFactory {
}
