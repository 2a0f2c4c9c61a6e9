// Stand-in for the data grid's column statistics panel modes.
package com.intellij.database.run.ui.table.statisticsPanel;

public enum StatisticsPanelMode { OFF, COMPACT, DETAILED }
