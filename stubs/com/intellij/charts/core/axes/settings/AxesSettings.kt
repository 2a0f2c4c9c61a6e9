// Stand-in for the chart library's axes settings.
package com.intellij.charts.core.axes.settings

class AxesSettings
