// Stand-in for the data grid's main panel: the header toolbars above the table; actions inside see the grid's data.
package com.intellij.database.run.ui.grid;

import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.UiDataProvider;

import javax.swing.JPanel;
import java.awt.LayoutManager;

public class GridMainPanel extends JPanel implements UiDataProvider {
  private final UiDataProvider myProvider;

  public GridMainPanel(LayoutManager layout, UiDataProvider provider) {
    super(layout);
    myProvider = provider;
  }

  @Override
  public void uiDataSnapshot(DataSink sink) {
    myProvider.uiDataSnapshot(sink);
  }
}
