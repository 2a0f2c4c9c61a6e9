/*
 * DPI-scaled minimum popup sizes in pixels and a limit of five visible filters.
 */
package com.intellij.scientific.tables.panel.filtering

import com.intellij.ui.scale.JBUIScale

internal object DSFilteringPanelSettings {
  val MIN_POPUP_HEIGHT: Int = JBUIScale.scale(100)
  val MIN_POPUP_WIDTH: Int = JBUIScale.scale(300)
  const val MAX_VISIBLE_FILTERS: Int = 5
}
