// Stand-in for the data grid's table panel that shows nested tables: a double click enters one, the back button leaves it.
package com.intellij.database.run.ui;

import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.DataGridAppearance;
import com.intellij.database.datagrid.DataGridWithNestedTables;
import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridDataHookUpBase;
import com.intellij.database.datagrid.GridListModelBase;
import com.intellij.database.datagrid.GridRequestSource;
import com.intellij.database.datagrid.GridRow;
import com.intellij.database.datagrid.ModelIndex;
import com.intellij.database.datagrid.NestedTable;
import com.intellij.database.datagrid.NestedTablesDataGridModel;
import com.intellij.database.datagrid.NestedTablesGridLoader;
import com.intellij.database.datagrid.StaticNestedTable;
import com.intellij.database.datagrid.DynamicNestedTable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.project.Project;

import javax.swing.JButton;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BiConsumer;

public class HierarchicalTableResultPanel extends TableResultPanel implements DataGridWithNestedTables {
  private final Deque<NestedTable> myPath = new ArrayDeque<>();

  public HierarchicalTableResultPanel(Project project, GridDataHookUpBase<GridRow, GridColumn> hookUp, ActionGroup popupGroup,
                                      BiConsumer<DataGrid, DataGridAppearance> configurator) {
    super(project, hookUp, popupGroup, configurator);
    JButton back = new JButton("\u2190");
    back.addActionListener(e -> exitNestedTable());
    getPanel().getTopComponent().add(back, java.awt.BorderLayout.CENTER);
    addResultViewMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2) return;
        int row = getResultView().rowAtPoint(e.getPoint());
        int column = getResultView().convertColumnIndexToModel(getResultView().columnAtPoint(e.getPoint()));
        if (row >= 0 && column >= 0) enterNestedTable(row, column);
      }
    });
  }

  /** Shows the nested table in the cell at [row], [column], if there is one. */
  public void enterNestedTable(int row, int column) {
    GridRow gridRow = getDataHookup().getDataModel().getRow(row);
    GridColumn gridColumn = getDataHookup().getDataModel().getColumn(ModelIndex.of(column));
    if (!(gridColumn.getValue(gridRow) instanceof NestedTable table) || !(getDataHookup().getLoader() instanceof NestedTablesGridLoader loader)) return;
    loader.enterNestedTable(new NestedTablesDataGridModel.NestedTableCellCoordinate(gridRow, gridColumn), table);
    myPath.push(table);
    reload();
  }

  public void exitNestedTable() {
    if (myPath.isEmpty() || !(getDataHookup().getLoader() instanceof NestedTablesGridLoader loader)) return;
    loader.exitNestedTable(1);
    myPath.pop();
    reload();
  }

  private void reload() {
    if (getDataHookup().getDataModel() instanceof NestedTablesDataGridModel model) model.setSelectedNestedTable(myPath.peek());
    ((GridListModelBase<GridRow, GridColumn>)getDataHookup().getDataModel()).setColumns(List.of());
    getDataHookup().getLoader().loadFirstPage(new GridRequestSource(new DataGridRequestPlace(this)));
  }

  public int getInitialPosition(GridColumn column) {
    return column.getColumnNumber();
  }

  @Override
  public boolean isNestedTableSupportEnabled() {
    return true;
  }

  @Override
  public boolean isNestedTableStatic() {
    return myPath.peek() instanceof StaticNestedTable && !(myPath.peek() instanceof DynamicNestedTable);
  }
}
