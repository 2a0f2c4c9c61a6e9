// Stand-in for the data grid's settings service, kept in memory.
package com.intellij.database.csv;

import com.intellij.database.settings.DataGridSettings;

public final class CsvSettingsService {
  /**
   * One instance kept in memory, unlike the platform's service, which saves its settings.
   */
  private static final DataGridSettings SETTINGS = new DataGridSettings() {
    private boolean myFloatingToolbarCustomizable = true;
    private boolean myEnableLocalFilterByDefault = true;

    @Override public boolean isFloatingToolbarCustomizable() { return myFloatingToolbarCustomizable; }
    @Override public void setFloatingToolbarCustomizable(boolean value) { myFloatingToolbarCustomizable = value; }
    @Override public boolean isEnableLocalFilterByDefault() { return myEnableLocalFilterByDefault; }
    @Override public void setEnableLocalFilterByDefault(boolean value) { myEnableLocalFilterByDefault = value; }
  };

  public static DataGridSettings getDatabaseSettings() {
    return SETTINGS;
  }
}
