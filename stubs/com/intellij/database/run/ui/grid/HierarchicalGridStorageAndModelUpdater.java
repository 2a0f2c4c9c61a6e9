// Stand-in for the data grid's updater of a model whose column headers form a tree.
package com.intellij.database.run.ui.grid;

import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.HierarchicalColumnsDataGridModel;
import com.intellij.openapi.project.Project;

import java.util.List;

public class HierarchicalGridStorageAndModelUpdater extends GridStorageAndModelUpdater {
  private final HierarchicalColumnsDataGridModel myModel;

  public HierarchicalGridStorageAndModelUpdater(HierarchicalColumnsDataGridModel model, GridMutationModel mutationModel, Object storage,
                                                Project project) {
    super(model, mutationModel, storage);
    myModel = model;
  }

  public void setColumns(List<? extends GridColumn> columns, HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode root) {
    myModel.setColumnsHierarchy(root);
    setColumns(columns);
  }
}
