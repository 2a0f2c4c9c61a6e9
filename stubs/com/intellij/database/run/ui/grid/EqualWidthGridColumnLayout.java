// Stand-in for the data grid's layout that gives the chosen columns one width.
package com.intellij.database.run.ui.grid;

import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.GridColumnLayout;
import com.intellij.database.run.ui.DataAccessType;
import com.intellij.database.run.ui.table.TableResultView;

import java.util.List;
import java.util.function.Predicate;

public class EqualWidthGridColumnLayout<Row, Column> implements GridColumnLayout<Row, Column> {
  private final TableResultView myView;
  private final DataGrid myGrid;
  private final Predicate<Column> myEqualWidth;

  public EqualWidthGridColumnLayout(TableResultView view, DataGrid grid, Predicate<Column> equalWidth) {
    myView = view;
    myGrid = grid;
    myEqualWidth = equalWidth;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void doLayout() {
    List<Column> columns = (List<Column>)myGrid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).getColumns();
    for (int i = 0; i < columns.size() && i < myView.getColumnModel().getColumnCount(); i++) {
      myView.getColumnModel().getColumn(i).setPreferredWidth(myEqualWidth.test(columns.get(i)) ? 120 : 60);
    }
  }
}
