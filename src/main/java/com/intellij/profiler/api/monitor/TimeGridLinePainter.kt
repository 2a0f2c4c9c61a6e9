/*
 * Decides for each x-axis grid line of the CPU and memory chart whether it is drawn and what time
 * label it gets, using the panel's window mode and hover state.
 */
package com.intellij.profiler.api.monitor

import com.intellij.ui.charts.ChartUtils
import com.intellij.ui.charts.GridLine
import com.intellij.ui.charts.XYLineChart

import javax.swing.SwingConstants

internal class TimeGridLinePainter(private val chart: XYLineChart<Long, *>, private val panel: CpuAndMemoryPanel) : (GridLine<Long, out Number, Long>) -> Unit {
    override fun invoke(xPainter: GridLine<Long, out Number, Long>) {
        val scale = ChartUtils.findScale(chart, xPainter.xy.xMin, xPainter.xy.xMax, 120)
        // When all values are shown, lines are counted from the chart start; otherwise from whole seconds
        xPainter.paintLine = ((if (panel.seconds == -1) xPainter.value - xPainter.xy.xMin else xPainter.value / 1000 * 1000) % scale == 0L)
        xPainter.horizontalAlignment = SwingConstants.RIGHT
        if (xPainter.paintLine) {
            // The label is set only when no dot painter has a mouse location, because the lambda
            // runs only when firstOrNull returns null.
            panel.dotPainters.firstOrNull { it.mouseLocation != null } ?: {
                xPainter.label = panel.time(xPainter.value)
            }()
        }
    }
}
