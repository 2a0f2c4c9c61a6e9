// Stand-in for the chart library's series settings panel modes.
package com.intellij.charts.settings

object SeriesSettingsPanel {
  enum class Mode { WITH_COLUMNS_LIST, WITHOUT_COLUMNS_LIST }
}
