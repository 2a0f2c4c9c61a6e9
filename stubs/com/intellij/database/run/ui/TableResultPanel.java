// Stand-in for the data grid's table panel: header toolbars and pager above a JTable result view, over a hook-up.
package com.intellij.database.run.ui;

import com.intellij.database.DatabaseDataKeys;
import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.DataGridAppearance;
import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridDataHookUpBase;
import com.intellij.database.datagrid.GridHelper;
import com.intellij.database.datagrid.GridModel;
import com.intellij.database.datagrid.GridPagingModel;
import com.intellij.database.datagrid.GridRequestSource;
import com.intellij.database.datagrid.GridRow;
import com.intellij.database.datagrid.ModelIndex;
import com.intellij.database.datagrid.ModelIndexSet;
import com.intellij.database.extractors.BaseObjectFormatter;
import com.intellij.database.extractors.DataExtractorFactories;
import com.intellij.database.extractors.ExtractionConfigsKt;
import com.intellij.database.extractors.ObjectFormatter;
import com.intellij.database.run.ui.grid.GridMainPanel;
import com.intellij.database.run.ui.table.TableResultView;
import com.intellij.database.util.Out;
import com.intellij.ide.CopyProvider;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.actionSystem.UiDataProvider;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class TableResultPanel extends UserDataHolderBase implements DataGrid, UiDataProvider {
  private final Project myProject;
  private final GridDataHookUpBase<GridRow, GridColumn> myHookUp;
  private final DataGridAppearance myAppearance = new DataGridAppearance();
  private final GridMainPanel myComponent = new GridMainPanel(new BorderLayout(), this);
  /** The header: both groups on one row where they fit, else the right group under the left one, each wrapping its buttons. */
  private final JPanel myTop = new JPanel(new LayoutManager() {
    @Override public void addLayoutComponent(String name, Component component) { }
    @Override public void removeLayoutComponent(Component component) { }
    @Override public Dimension minimumLayoutSize(Container parent) { return new Dimension(); }

    /** As high as the header's rows at the width its panel gives it. */
    @Override
    public Dimension preferredLayoutSize(Container parent) {
      Container outer = parent.getParent();
      int width = outer == null || outer.getWidth() == 0 ? myLeft.getPreferredSize().width + myRight.getPreferredSize().width
                  : outer.getWidth() - outer.getInsets().left - outer.getInsets().right;
      return new Dimension(width, oneRow(width) ? Math.max(myLeft.getPreferredSize().height, myRight.getPreferredSize().height)
                                                : rowsHeight(myLeft, width) + rowsHeight(myRight, width));
    }

    @Override
    public void layoutContainer(Container parent) {
      int width = parent.getWidth();
      if (oneRow(width)) {
        int rightWidth = myRight.getPreferredSize().width;
        myLeft.setBounds(0, 0, width - rightWidth, parent.getHeight());
        myRight.setBounds(width - rightWidth, 0, rightWidth, parent.getHeight());
      }
      else {
        int leftHeight = rowsHeight(myLeft, width);
        myLeft.setBounds(0, 0, width, leftHeight);
        myRight.setBounds(0, leftHeight, width, rowsHeight(myRight, width));
      }
    }

    private boolean oneRow(int width) {
      return myLeft.getPreferredSize().width + myRight.getPreferredSize().width <= width;
    }

    /** The height of the rows the group's flow layout puts its shown buttons in at this width. */
    private int rowsHeight(JPanel group, int width) {
      int gap = ((FlowLayout)group.getLayout()).getHgap(), max = width - 2 * gap, x = 0, rowHeight = 0, height = 0;
      for (Component button : group.getComponents()) {
        if (!button.isVisible()) continue;
        Dimension size = button.getPreferredSize();
        if (x > 0 && x + size.width > max) {
          height += rowHeight;
          x = 0;
          rowHeight = 0;
        }
        x += (x > 0 ? gap : 0) + size.width;
        rowHeight = Math.max(rowHeight, size.height);
      }
      return height + rowHeight;
    }
  });
  private final JPanel myLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
  private final JPanel myRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
  private final List<Runnable> myHeaderUpdates = new ArrayList<>();
  private final TableResultView myView;
  private Function<DataGrid, ObjectFormatter> myFormatterProvider = grid -> new BaseObjectFormatter();
  /** Copy (the view's Ctrl+C, or the host's copy through the data context) puts what the grid's helper extracts from the selection. */
  private final CopyProvider myCopyProvider = new CopyProvider() {
    @Override
    public void performCopy(DataContext dataContext) {
      GridHelper helper = GridHelper.get(TableResultPanel.this);
      if (helper == null) return;
      Out out = helper.extractValuesForCopy(TableResultPanel.this, DataExtractorFactories.getCsv().createExtractor(
        getObjectFormatter(), ExtractionConfigsKt.builder().build()), new Out(), true, true);
      CopyPasteManager.getInstance().setContents(new StringSelection(out.getString()));
    }

    @Override
    public boolean isCopyEnabled(DataContext dataContext) {
      return GridHelper.get(TableResultPanel.this) != null && myView.getSelectedRowCount() > 0;
    }

    @Override
    public boolean isCopyVisible(DataContext dataContext) {
      return true;
    }
  };

  public TableResultPanel(Project project, GridDataHookUpBase<GridRow, GridColumn> hookUp, ActionGroup popupGroup,
                          BiConsumer<DataGrid, DataGridAppearance> configurator) {
    myProject = project;
    myHookUp = hookUp;
    myView = new TableResultView(this);
    myTop.add(myLeft);
    myTop.add(myRight);
    myComponent.add(myTop, BorderLayout.NORTH);
    myComponent.add(new JScrollPane(myView), BorderLayout.CENTER);
    ActionToolbar.updateWhileShown(myComponent, this::updateHeader);
    hookUp.getDataModel().addListener(new GridModel.Listener<>() {
      @Override public void columnsAdded(ModelIndexSet<GridColumn> columns) { changed(true); }
      @Override public void columnsRemoved(ModelIndexSet<GridColumn> columns) { changed(true); }
      @Override public void rowsAdded(ModelIndexSet<GridRow> rows) { changed(false); }
      @Override public void rowsRemoved(ModelIndexSet<GridRow> rows) { changed(false); }
      @Override public void cellsUpdated(ModelIndexSet<GridRow> rows, ModelIndexSet<GridColumn> columns, GridRequestSource.RequestPlace place) { changed(false); }
    }, this);
    configurator.accept(this, myAppearance);
    myView.setShowHorizontalLines(myAppearance.isResultViewSetShowHorizontalLines());
    myView.getActionMap().put("copy", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        DataContext context = DataManager.getInstance().getDataContext(myView);
        if (myCopyProvider.isCopyEnabled(context)) myCopyProvider.performCopy(context);
      }
    });
  }

  private void changed(boolean structure) {
    Runnable update = () -> {
      myView.modelChanged(structure);
      GridHelper helper = GridHelper.get(this);
      if (structure && helper != null) helper.createColumnLayout(myView, this).doLayout();
      updateHeader();
    };
    if (SwingUtilities.isEventDispatchThread()) update.run();
    else SwingUtilities.invokeLater(update);
  }

  /** Fills the header with a toolbar per group, then the pager. */
  public void setHeaderGroups(ActionGroup left, ActionGroup right) {
    addActions(myLeft, left);
    addActions(myRight, right);
    JButton previous = new JButton("\u2039");
    JButton next = new JButton("\u203A");
    previous.addActionListener(e -> loadPage(-1));
    next.addActionListener(e -> loadPage(1));
    myRight.add(previous);
    myRight.add(next);
    updateHeader();
  }

  private void loadPage(int direction) {
    GridPagingModel<GridRow, GridColumn> paging = myHookUp.getPageModel();
    int size = paging.getPageSize();
    int offset = paging.getPageStart() - 1 + direction * size;
    if (size <= 0 || offset < 0 || offset >= paging.getTotalRowCount()) return;
    myHookUp.getLoader().load(new GridRequestSource(new DataGridRequestPlace(this)), offset);
  }

  private void addActions(JPanel toolbar, ActionGroup group) {
    for (AnAction action : group.getChildren(null)) {
      if (action instanceof Separator) continue;
      if (action instanceof ActionGroup child && !child.isPopup()) {
        addActions(toolbar, child);
        continue;
      }
      AbstractButton button = action instanceof ToggleAction ? new JToggleButton() : new JButton();
      button.addActionListener(e -> {
        AnActionEvent event = event(action);
        action.update(event);
        if (event.getPresentation().isEnabled()) ActionUtil.performActionDumbAwareWithCallbacks(action, event);
      });
      toolbar.add(button);
      myHeaderUpdates.add(() -> {
        AnActionEvent event = event(action);
        action.update(event);
        button.setText(event.getPresentation().getText());
        button.setIcon(event.getPresentation().getIcon());
        button.setVisible(event.getPresentation().isVisible());
        button.setEnabled(event.getPresentation().isEnabled());
        if (action instanceof ToggleAction toggle) button.setSelected(toggle.isSelected(event));
      });
    }
  }

  private AnActionEvent event(AnAction action) {
    return new AnActionEvent(DataManager.getInstance().getDataContext(myComponent), action.getTemplatePresentation().clone(), "Toolbar");
  }

  /** Updates the header toolbars from the grid's data. */
  public void updateHeader() {
    myHeaderUpdates.forEach(Runnable::run);
  }

  @Override
  public void uiDataSnapshot(DataSink sink) {
    sink.set(DatabaseDataKeys.DATA_GRID_KEY, this);
    sink.set(PlatformDataKeys.COPY_PROVIDER, myCopyProvider);
  }

  public void addResultViewMouseListener(MouseListener listener) {
    myView.addMouseListener(listener);
  }

  public JComponent getPreferredFocusedComponent() {
    return myView;
  }

  @Override
  public GridPanel getPanel() {
    return new GridPanel() {
      @Override public JComponent getComponent() { return myComponent; }
      @Override public JComponent getTopComponent() { return myTop; }
    };
  }

  @Override public DataGridAppearance getAppearance() { return myAppearance; }
  @Override public boolean isReady() { return true; }
  @Override public boolean isEmpty() { return myHookUp.getDataModel().getRowCount() == 0; }
  /**
   * Both access types give the hook-up's data model here, unlike the data grid, where
   * DATA_WITH_MUTATIONS gives a model that also holds the user's pending edits.
   */
  @Override public GridModel<GridRow, GridColumn> getDataModel(DataAccessType type) { return myHookUp.getDataModel(); }
  @Override public TableResultView getResultView() { return myView; }
  @Override public GridDataHookUpBase<GridRow, GridColumn> getDataHookup() { return myHookUp; }
  @Override public Project getProject() { return myProject; }
  @Override public void setObjectFormatterProvider(Function<DataGrid, ObjectFormatter> provider) { myFormatterProvider = provider; }
  @Override public ObjectFormatter getObjectFormatter() { return myFormatterProvider.apply(this); }

  @Override
  public String getUnambiguousColumnName(ModelIndex<GridColumn> column) {
    GridColumn c = myHookUp.getDataModel().getColumn(column);
    return c == null ? "" : c.getName();
  }

  @Override
  public SelectionModel getSelectionModel() {
    return new SelectionModel() {
      @Override
      public ModelIndexSet<GridColumn> getSelectedColumns() {
        int[] columns = myView.getSelectedColumns();
        for (int i = 0; i < columns.length; i++) columns[i] = myView.convertColumnIndexToModel(columns[i]);
        return ModelIndexSet.of(columns);
      }

      @Override
      public List<GridRow> getSelectedRows() {
        List<GridRow> rows = new ArrayList<>();
        for (int i : myView.getSelectedRows()) rows.add(myHookUp.getDataModel().getRow(myView.convertRowIndexToModel(i)));
        return rows;
      }
    };
  }

  @Override
  public void dispose() {
    myView.dispose();
  }
}
