// Stand-in for the data grid's utilities: settings and editor wrapper kept on the grid, selected rows, the header toolbar.
package com.intellij.database.datagrid;

import com.intellij.database.run.ui.TableResultPanel;
import com.intellij.database.settings.DataGridSettings;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.List;
import java.util.function.Supplier;

public final class GridUtil {
  private static final Key<DataGridSettings> SETTINGS = Key.create("GridUtil.settings");
  private static final Key<FileEditor> EDITOR_WRAPPER = Key.create("GridUtil.editorWrapper");

  public static DataGridSettings getSettings(CoreGrid<?, ?> grid) {
    return ((DataGrid)grid).getUserData(SETTINGS);
  }

  public static void putSettings(CoreGrid<?, ?> grid, DataGridSettings settings) {
    ((DataGrid)grid).putUserData(SETTINGS, settings);
  }

  public static List<GridRow> getSelectedGridRows(DataGrid grid) {
    return grid.getSelectionModel().getSelectedRows();
  }

  /** A file editor that shows [grid]; made once per grid. */
  public static FileEditor getOrCreateEditorWrapper(DataGrid grid, Project project, Supplier<String> name) {
    FileEditor editor = grid.getUserData(EDITOR_WRAPPER);
    if (editor == null) {
      editor = new GridEditorWrapper(grid, name.get());
      grid.putUserData(EDITOR_WRAPPER, editor);
    }
    return editor;
  }

  /** Puts toolbars of [left] and [right] above the grid; their actions see the grid's data. */
  public static void addGridHeaderComponent(DataGrid grid, boolean transparent, ActionGroup left, ActionGroup right) {
    ((TableResultPanel)grid).setHeaderGroups(left, right);
  }

  private static final class GridEditorWrapper extends com.intellij.openapi.util.UserDataHolderBase implements FileEditor {
    private final DataGrid myGrid;
    private final String myName;

    private GridEditorWrapper(DataGrid grid, String name) {
      myGrid = grid;
      myName = name;
    }

    @Override public javax.swing.JComponent getComponent() { return myGrid.getPanel().getComponent(); }
    @Override public String getName() { return myName; }
    @Override public com.intellij.openapi.vfs.VirtualFile getFile() { return null; }
    @Override public void dispose() { }
  }
}
