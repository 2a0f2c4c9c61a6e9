// Stand-in for the data grid's source of a dump.
package com.intellij.database.run.actions;

import com.intellij.database.datagrid.DataConsumer;
import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.DataProducer;
import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridModel;
import com.intellij.database.datagrid.GridRow;
import com.intellij.database.run.ui.DataAccessType;

public abstract class DumpSource<T> {
  public abstract DumpSourceNameProvider<T> getNameProvider();

  /** Dumps the rows the grid shows. */
  public static class DataGridSource extends DumpSource<DataGrid> {
    private final DataGrid myGrid;

    public DataGridSource(DataGrid grid) {
      myGrid = grid;
    }

    public DataGrid getGrid() {
      return myGrid;
    }

    @Override
    public DumpSourceNameProvider<DataGrid> getNameProvider() {
      return new DumpSourceNameProvider<>() {
        @Override public String getName(DataGrid source) { return "table"; }
        @Override public String getQueryText(DataGrid source) { return ""; }
      };
    }

    public DataProducer createProducer() {
      return request -> {
        DataConsumer consumer = (DataConsumer)request;
        GridModel<GridRow, GridColumn> model = myGrid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS);
        consumer.setColumns(null, model.getColumns().toArray(new GridColumn[0]));
        consumer.addRows(null, model.getRows());
        consumer.afterLastRowAdded(null, model.getRowCount());
        request.getPromise().setResult(null);
      };
    }
  }
}
