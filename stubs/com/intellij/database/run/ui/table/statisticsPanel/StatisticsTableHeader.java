// Stand-in for the data grid's statistics header above the columns.
package com.intellij.database.run.ui.table.statisticsPanel;

import com.intellij.database.run.ui.table.TableResultView;

public interface StatisticsTableHeader {
  StatisticsPanelMode getStatisticsPanelMode();

  void setStatisticsPanelMode(StatisticsPanelMode mode);

  void disposeOldTable(TableResultView table, Object newTable);
}
