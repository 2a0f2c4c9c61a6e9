// Stand-in for the data grid's settings, kept in memory.
package com.intellij.database.settings;

public interface DataGridSettings {
  boolean isFloatingToolbarCustomizable();

  void setFloatingToolbarCustomizable(boolean value);

  boolean isEnableLocalFilterByDefault();

  void setEnableLocalFilterByDefault(boolean value);
}
