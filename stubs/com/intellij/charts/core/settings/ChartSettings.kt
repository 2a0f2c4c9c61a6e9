// Stand-in for the chart library's chart settings.
package com.intellij.charts.core.settings

import com.intellij.charts.core.axes.settings.AxesSettings

class ChartSettings(val axes: AxesSettings, val series: List<Any>)
