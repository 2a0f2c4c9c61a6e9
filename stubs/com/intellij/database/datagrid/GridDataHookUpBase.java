// Stand-in for the data grid's hook-up: ties the grid to its loader and its data, sorting, paging and mutation models.
package com.intellij.database.datagrid;

import com.intellij.openapi.project.Project;

public abstract class GridDataHookUpBase<Row, Column> {
  private final Project myProject;

  protected GridDataHookUpBase(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  public abstract GridLoader getLoader();

  public abstract GridModel<Row, Column> getDataModel();

  public abstract GridModel<Row, Column> getMutationModel();

  public abstract GridSortingModel<Row, Column> getSortingModel();

  public abstract GridPagingModel<Row, Column> getPageModel();
}
