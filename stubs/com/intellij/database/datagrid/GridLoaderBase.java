// Stand-in for the data grid's base loader: pages of rows go through the model updater into the model.
package com.intellij.database.datagrid;

import com.intellij.database.run.ui.grid.GridModelUpdater;
import com.intellij.openapi.application.ApplicationManager;

import java.util.List;

public abstract class GridLoaderBase<Row, Column> implements GridLoader {
  protected final GridDataHookUpBase<Row, Column> hookUp;
  protected final MultiPageModel<Row, Column> pageModel;
  protected final GridModelUpdater modelUpdater;

  protected GridLoaderBase(GridDataHookUpBase<Row, Column> hookUp, MultiPageModel<Row, Column> pageModel, GridModelUpdater modelUpdater) {
    this.hookUp = hookUp;
    this.pageModel = pageModel;
    this.modelUpdater = modelUpdater;
  }

  @Override
  public void loadFirstPage(GridRequestSource source) {
    load(source, 0);
  }

  /** A new page, starting at row [offset] + 1, replaces the rows shown; the rows go on the Swing thread, in the order loads were started. */
  protected void loadingStarted(int offset) {
    ApplicationManager.getApplication().invokeLater(() -> {
      pageModel.setPageStart(offset + 1);
      modelUpdater.removeRows();
    });
  }

  /** Adds [rows] after the [loaded] rows of the page; gives how many were added. */
  protected int addRows(List<? extends GridRow> rows, int loaded) {
    modelUpdater.addRows(rows);
    pageModel.setPageEnd(pageModel.getPageStart() + loaded + rows.size() - 1);
    return rows.size();
  }

  protected void afterLastRowAdded(int total, GridRequestSource source) {
    source.getActionCallback().setDone();
  }

  protected long getPositiveOffset(int offset) {
    return Math.max(0, Math.min(offset, Math.max(0, pageModel.getTotalRowCount() - 1)));
  }

  /** Rows from [offset] to the end of the page, or of the table when pages are unlimited. */
  protected long getCount(int offset) {
    int left = Math.max(0, pageModel.getTotalRowCount() - offset);
    int size = pageModel.getPageSize();
    return size <= 0 ? left : Math.min(size, left);
  }
}
