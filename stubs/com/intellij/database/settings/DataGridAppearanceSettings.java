// Stand-in for the data grid's appearance settings, kept in memory.
package com.intellij.database.settings;

public final class DataGridAppearanceSettings {
  private static final DataGridAppearanceSettings INSTANCE = new DataGridAppearanceSettings();
  private boolean myStripedTable;

  public static DataGridAppearanceSettings getSettings() {
    return INSTANCE;
  }

  /**
   * Always false here, since nothing in this stub sets the field.
   */
  public boolean isStripedTable() {
    return myStripedTable;
  }
}
