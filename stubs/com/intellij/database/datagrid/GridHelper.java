// Stand-in for the data grid's helper: what a grid may do (edit, sort, dump, copy) and how its columns look.
package com.intellij.database.datagrid;

import com.intellij.database.dump.DumpHandler;
import com.intellij.database.dump.ExtractionHelper;
import com.intellij.database.extractors.DataExtractor;
import com.intellij.database.extractors.DataExtractorFactory;
import com.intellij.database.extractors.ExtractionConfig;
import com.intellij.database.run.actions.DumpSource;
import com.intellij.database.run.ui.DataAccessType;
import com.intellij.database.run.ui.table.TableResultView;
import com.intellij.database.util.Out;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;

import javax.swing.Icon;
import java.util.List;

public interface GridHelper {
  Key<GridHelper> KEY = Key.create("GridHelper");

  static GridHelper get(CoreGrid<?, ?> grid) {
    return ((UserDataHolder)grid).getUserData(KEY);
  }

  static void set(CoreGrid<?, ?> grid, GridHelper helper) {
    ((UserDataHolder)grid).putUserData(KEY, helper);
  }

  boolean hasTargetForEditing(CoreGrid<GridRow, GridColumn> grid);

  boolean canAddRow(CoreGrid<GridRow, GridColumn> grid);

  boolean isEditable(CoreGrid<GridRow, GridColumn> grid);

  boolean canMutateColumns(CoreGrid<GridRow, GridColumn> grid);

  default String getColumnTooltipHtml(CoreGrid<GridRow, GridColumn> grid, ModelIndex<GridColumn> columnIdx) {
    GridColumn column = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).getColumn(columnIdx);
    if (column == null) return null;
    String type = column.getTypeName();
    return "<html><b>" + column.getName() + "</b>" + (type == null || type.isEmpty() ? "" : ": " + type) + "</html>";
  }

  Icon getColumnIcon(CoreGrid<GridRow, GridColumn> grid, GridColumn column, boolean forDisplay);

  boolean canSortTogether(CoreGrid<GridRow, GridColumn> grid, List<ModelIndex<GridColumn>> oldOrdering, List<ModelIndex<GridColumn>> newColumns);

  DumpSource<?> createDumpSource(DataGrid grid, AnActionEvent e);

  DumpHandler<?> createDumpHandler(DumpSource<?> source, ExtractionHelper manager, DataExtractorFactory factory, ExtractionConfig config);

  boolean isDumpEnabled(DumpSource<?> source);

  Out extractValuesForCopy(DataGrid grid, DataExtractor extractor, Out out, boolean selection, boolean transpositionAllowed);

  boolean isSortingApplicable();

  boolean isSortingApplicable(ModelIndex<GridColumn> columnIdx);

  boolean isColumnContainNestedTables(GridModel<GridRow, GridColumn> model, GridColumn column);

  GridColumnLayout<GridRow, GridColumn> createColumnLayout(TableResultView resultView, DataGrid grid);

  boolean isLimitDefaultPageSize();

  int getDefaultPageSize();
}
