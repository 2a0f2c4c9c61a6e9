// Stand-in for the data grid's default cell editing helper.
package com.intellij.database.run.ui.grid.editors;

public class GridCellEditorHelperImpl implements GridCellEditorHelper {
}
