// Stand-in for the data grid's core: its models, result view and hook-up.
package com.intellij.database.datagrid;

import com.intellij.database.run.ui.DataAccessType;
import com.intellij.openapi.project.Project;

public interface CoreGrid<Row, Column> {
  GridModel<Row, Column> getDataModel(DataAccessType type);

  String getUnambiguousColumnName(ModelIndex<Column> column);

  ResultView getResultView();

  GridDataHookUpBase<Row, Column> getDataHookup();

  Project getProject();
}
