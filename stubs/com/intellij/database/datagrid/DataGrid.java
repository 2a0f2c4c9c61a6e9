// Stand-in for the data grid: a Swing table panel over a hook-up.
package com.intellij.database.datagrid;

import com.intellij.database.extractors.ObjectFormatter;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;

import javax.swing.JComponent;
import java.util.List;
import java.util.function.Function;

public interface DataGrid extends CoreGrid<GridRow, GridColumn>, Disposable, UserDataHolder {
  GridPanel getPanel();

  DataGridAppearance getAppearance();

  boolean isReady();

  boolean isEmpty();

  SelectionModel getSelectionModel();

  void setObjectFormatterProvider(Function<DataGrid, ObjectFormatter> provider);

  ObjectFormatter getObjectFormatter();

  interface GridPanel {
    JComponent getComponent();

    JComponent getTopComponent();
  }

  interface SelectionModel {
    ModelIndexSet<GridColumn> getSelectedColumns();

    List<GridRow> getSelectedRows();
  }
}
