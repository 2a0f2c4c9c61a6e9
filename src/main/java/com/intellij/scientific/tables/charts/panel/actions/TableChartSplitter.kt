/*
 * A side-by-side one-pixel splitter with a 0.3 initial proportion. Its preferred size keeps the
 * splitter's own width but takes its height from the given grid panel.
 */
package com.intellij.scientific.tables.charts.panel.actions

import com.intellij.database.run.ui.grid.GridMainPanel
import com.intellij.ui.OnePixelSplitter

import java.awt.Dimension

class TableChartSplitter(private val tablePage: GridMainPanel) : OnePixelSplitter(false, 0.3f) {
  override fun getPreferredSize(): Dimension {
    return Dimension(super.getPreferredSize().width, tablePage.preferredSize.height)
  }
}
