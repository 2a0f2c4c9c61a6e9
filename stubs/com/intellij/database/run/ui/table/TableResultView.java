// Stand-in for the data grid's result view: a JTable over the grid's model; a header click sorts through the hook-up.
package com.intellij.database.run.ui.table;

import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridHelper;
import com.intellij.database.datagrid.GridModel;
import com.intellij.database.datagrid.GridRequestSource;
import com.intellij.database.datagrid.GridRow;
import com.intellij.database.datagrid.GridSortingModel;
import com.intellij.database.datagrid.ModelIndex;
import com.intellij.database.datagrid.ResultView;
import com.intellij.database.datagrid.RowSortOrder;
import com.intellij.database.run.ui.DataAccessType;
import com.intellij.database.run.ui.DataGridRequestPlace;
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode;
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsTableHeader;
import com.intellij.openapi.Disposable;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class TableResultView extends JTable implements ResultView, Disposable {
  private final DataGrid myGrid;
  private StatisticsTableHeader myStatisticsHeader;
  private StatisticsPanelMode myStatisticsPanelMode = StatisticsPanelMode.OFF;

  public TableResultView(DataGrid grid) {
    myGrid = grid;
    setCellSelectionEnabled(true);
    setModel(new AbstractTableModel() {
      private GridModel<GridRow, GridColumn> model() { return myGrid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS); }

      @Override public int getRowCount() { return model().getRowCount(); }
      @Override public int getColumnCount() { return model().getColumnCount(); }

      @Override
      public String getColumnName(int column) {
        GridColumn c = model().getColumn(ModelIndex.of(column));
        return c == null ? "" : c.getName() + sortMark(column);
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        GridColumn column = model().getColumn(ModelIndex.of(columnIndex));
        return myGrid.getObjectFormatter().objectToString(column.getValue(model().getRow(rowIndex)), column);
      }
    });
    getTableHeader().setDefaultRenderer(new DefaultTableCellRenderer() {
      @Override
      public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
        JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, selected, focus, row, column);
        GridHelper helper = GridHelper.get(myGrid);
        GridColumn c = myGrid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).getColumn(ModelIndex.of(convertColumnIndexToModel(column)));
        label.setIcon(helper == null || c == null ? null : helper.getColumnIcon(myGrid, c, true));
        label.setToolTipText(helper == null ? null : helper.getColumnTooltipHtml(myGrid, ModelIndex.of(convertColumnIndexToModel(column))));
        return label;
      }
    });
    getTableHeader().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        int column = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
        if (column >= 0) toggleSorting(column, e.isShiftDown());
      }
    });
  }

  private String sortMark(int column) {
    GridSortingModel<GridRow, GridColumn> sorting = myGrid.getDataHookup().getSortingModel();
    if (sorting == null || !sorting.isSortingEnabled()) return "";
    for (RowSortOrder<ModelIndex<GridColumn>> order : sorting.getOrdering()) {
      if (order.getColumn().asInteger() == column) return order.getOrder() == RowSortOrder.Type.ASC ? " \u25B2" : " \u25BC";
    }
    return "";
  }

  /** Ascending, then descending, then unsorted; with [additive] the other columns keep their order. */
  public void toggleSorting(int column, boolean additive) {
    GridSortingModel<GridRow, GridColumn> sorting = myGrid.getDataHookup().getSortingModel();
    GridHelper helper = GridHelper.get(myGrid);
    ModelIndex<GridColumn> index = ModelIndex.of(column);
    if (sorting == null || !sorting.isSortingEnabled() || (helper != null && !helper.isSortingApplicable(index))) return;
    List<RowSortOrder<ModelIndex<GridColumn>>> ordering = new ArrayList<>(sorting.getOrdering());
    RowSortOrder<ModelIndex<GridColumn>> old = ordering.stream().filter(o -> o.getColumn().equals(index)).findFirst().orElse(null);
    List<ModelIndex<GridColumn>> oldColumns = ordering.stream().map(RowSortOrder::getColumn).toList();
    boolean together = additive && sorting.supportsAdditiveSorting() && (helper == null || helper.canSortTogether(myGrid, oldColumns, List.of(index)));
    if (!together) ordering.removeIf(o -> !o.getColumn().equals(index));
    if (old == null) ordering.add(new RowSortOrder<>(index, RowSortOrder.Type.ASC));
    else {
      int at = ordering.indexOf(old);
      if (old.getOrder() == RowSortOrder.Type.ASC) ordering.set(at, new RowSortOrder<>(index, RowSortOrder.Type.DESC));
      else ordering.remove(at);
    }
    sorting.setOrdering(ordering);
    myGrid.getDataHookup().getLoader().loadFirstPage(new GridRequestSource(new DataGridRequestPlace(myGrid)));
  }

  /** Tells the table that the grid's columns or rows changed. */
  public void modelChanged(boolean structure) {
    AbstractTableModel model = (AbstractTableModel)getModel();
    if (structure) model.fireTableStructureChanged();
    else {
      model.fireTableDataChanged();
      // The column names carry the sort marks, so the header reads them again with each page.
      for (int i = 0; i < getColumnCount(); i++) getColumnModel().getColumn(i).setHeaderValue(getColumnName(i));
      getTableHeader().repaint();
    }
  }

  public StatisticsTableHeader getStatisticsHeader() {
    return myStatisticsHeader;
  }

  public void setStatisticsHeader(StatisticsTableHeader header) {
    myStatisticsHeader = header;
  }

  public StatisticsPanelMode getStatisticsPanelMode() {
    return myStatisticsPanelMode;
  }

  public void setStatisticsPanelMode(StatisticsPanelMode mode) {
    myStatisticsPanelMode = mode;
    if (myStatisticsHeader != null) myStatisticsHeader.setStatisticsPanelMode(mode);
  }

  /**
   * Always false in this stub, unlike the platform's result view, which can be transposed to show
   * rows as columns.
   */
  @Override
  public boolean isTransposed() {
    return false;
  }

  @Override
  public void dispose() {
  }
}
