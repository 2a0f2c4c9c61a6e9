// Stand-in for the data grid's default helper: an editable grid whose rows are copied and dumped as shown.
package com.intellij.database.datagrid;

import com.intellij.database.dump.DumpHandler;
import com.intellij.database.dump.ExtractionHelper;
import com.intellij.database.extractors.DataExtractor;
import com.intellij.database.extractors.DataExtractorFactory;
import com.intellij.database.extractors.ExtractionConfig;
import com.intellij.database.extractors.GridExtractorsUtilCore;
import com.intellij.database.run.actions.DumpSource;
import com.intellij.database.run.ui.DataAccessType;
import com.intellij.database.run.ui.table.TableResultView;
import com.intellij.database.util.Out;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;
import java.util.List;

public class GridHelperImpl implements GridHelper {
  private final boolean myInsideNotebook;
  private boolean myLimitDefaultPageSize = true;
  private int myDefaultPageSize = 100;

  public GridHelperImpl(boolean insideNotebook) {
    myInsideNotebook = insideNotebook;
  }

  @Override public boolean hasTargetForEditing(CoreGrid<GridRow, GridColumn> grid) { return true; }
  @Override public boolean canAddRow(CoreGrid<GridRow, GridColumn> grid) { return true; }
  @Override public boolean isEditable(CoreGrid<GridRow, GridColumn> grid) { return true; }
  @Override public boolean canMutateColumns(CoreGrid<GridRow, GridColumn> grid) { return true; }
  @Override public Icon getColumnIcon(CoreGrid<GridRow, GridColumn> grid, GridColumn column, boolean forDisplay) { return null; }

  @Override
  public boolean canSortTogether(CoreGrid<GridRow, GridColumn> grid, List<ModelIndex<GridColumn>> oldOrdering, List<ModelIndex<GridColumn>> newColumns) {
    return true;
  }

  @Override
  public DumpSource<?> createDumpSource(DataGrid grid, AnActionEvent e) {
    return new DumpSource.DataGridSource(grid);
  }

  @Override
  public DumpHandler<?> createDumpHandler(DumpSource<?> source, ExtractionHelper manager, DataExtractorFactory factory, ExtractionConfig config) {
    throw new UnsupportedOperationException("This grid has no dump handler");
  }

  @Override
  public boolean isDumpEnabled(DumpSource<?> source) {
    return false;
  }

  @Override
  public Out extractValuesForCopy(DataGrid grid, DataExtractor extractor, Out out, boolean selection, boolean transpositionAllowed) {
    GridModel<GridRow, GridColumn> model = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS);
    int[] columns = model.getColumnIndices().asArray();
    GridExtractorsUtilCore.extract(out, null, model.getAllColumnsForExtraction(columns), extractor, model.getRows(), columns);
    return out;
  }

  @Override public boolean isSortingApplicable() { return true; }
  @Override public boolean isSortingApplicable(ModelIndex<GridColumn> columnIdx) { return isSortingApplicable(); }
  @Override public boolean isColumnContainNestedTables(GridModel<GridRow, GridColumn> model, GridColumn column) { return false; }
  @Override public GridColumnLayout<GridRow, GridColumn> createColumnLayout(TableResultView resultView, DataGrid grid) { return () -> { }; }

  @Override public boolean isLimitDefaultPageSize() { return myLimitDefaultPageSize; }
  public void setLimitDefaultPageSize(boolean value) { myLimitDefaultPageSize = value; }
  @Override public int getDefaultPageSize() { return myDefaultPageSize; }
  public void setDefaultPageSize(int value) { myDefaultPageSize = value; }
}
