/*
 * Draws a flame graph whose nodes are differential call tree nodes, and explains each node's
 * change in tooltips and the frame metrics panel. Painting and coloring defer to the inherited
 * flame chart renderer, then add or swap in diff-specific output taken from the node's baseline
 * and new values. The supplied cell renderer decides whether colors come from mixing the two
 * values and draws the overlay rectangle. The tooltip and the metrics panel share one text
 * builder.
 */
package com.intellij.profiler.ui.diff

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.api.ValueMetricPrinter
import com.intellij.profiler.api.ValueMetricPrinterWithUnits
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.diff.DiffCallTreeNode
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.ui.BaseCallStackElementRenderer
import com.intellij.profiler.ui.callusage.FlameChartColorsRenderer
import com.intellij.profiler.ui.callusage.UIVisibleCallTreeNodeInfo
import com.intellij.profiler.ui.flamechart.FlameChartColorScheme
import com.intellij.profiler.ui.flamechart.FlameChartColors
import com.intellij.profiler.ui.flamegraph.FlameGraphNode
import com.intellij.profiler.ui.flamegraph.FlameGraphPanel
import com.intellij.profiler.ui.fractionToString
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.RectangularShape
import javax.swing.JComponent

class DifferentialFlameGraphRenderer(private val cellRenderer: DifferentialFlameGraphCellRenderer,
                                     baseRenderer: BaseCallStackElementRenderer,
                                     metric: ValueMetric) :
  FlameChartColorsRenderer(baseRenderer, metric) {
  /**
   * Prints raw metric values with their units inside the difference text.
   */
  private val metricPrinter = ValueMetricPrinterWithUnits(ValueMetricPrinter.Default)

  override fun paintInnerRectangle(component: FlameGraphPanel<CallTreeNode<BaseCallStackElement>>,
                                   g: Graphics2D,
                                   innerRectangle: RectangularShape,
                                   bounds: FlameGraphNode<CallTreeNode<BaseCallStackElement>>) {
    // The normal frame is painted first so the diff rectangle lands on top of it; filtered-out
    // nodes keep only that normal painting.
    super.paintInnerRectangle(component, g, innerRectangle, bounds)
    if (shouldBeFilteredOut(component, bounds)) {
      return
    }
    val node = bounds.content
    // Nodes of other types, and diff nodes without data, get no overlay.
    if (node is DiffCallTreeNode) {
      node.data?.let { data ->
        cellRenderer.paintDiffRectangle(g, innerRectangle, data, backgroundType(component, bounds))
      }
    }
  }

  override fun getColor(node: FlameGraphNode<CallTreeNode<BaseCallStackElement>>, colorFunction: (FlameChartColorScheme) -> Color?): Color? {
    // Any node that is not a diff node fails here with IllegalArgumentException.
    require(node.content is DiffCallTreeNode)
    val data = (node.content as DiffCallTreeNode<*>).data
    // A diff node without data gets no color at all.
    return if (data != null) {
      if (cellRenderer.requiresMixedColor) colorFunction(FlameChartColors.Diff(data.baselineValue, data.newValue))
      else super.getColor(node, colorFunction)
    }
    else null
  }

  override fun getTooltipText(uiInfo: UIVisibleCallTreeNodeInfo): String {
    require(uiInfo is UIVisibleCallTreeNodeInfo.Diff)
    return getDifferenceTooltipText(uiInfo)
  }

  /**
   * A value of zero reads as removed and is checked before the baseline, so a node that is zero on
   * both sides is also reported as removed; a zero baseline reads as added. Otherwise the change
   * relative to the baseline is shown with its sign, e.g. baseline 200 and value 250 give (250 -
   * 200) / 200 = 0.25. The baseline check keeps that division from running with a zero divisor.
   * The result is then set in bold beside both printed values.
   */
  private fun getDifferenceTooltipText(diff: UIVisibleCallTreeNodeInfo.Diff) = when {
    diff.value == 0L -> profilerMessage("ui.flamechart.tooltip.removed")
    diff.baselineValue == 0L -> profilerMessage("ui.flamechart.tooltip.added")
    else -> fractionToString((diff.value - diff.baselineValue).toDouble() / diff.baselineValue,
                             0.0,  // TODO determine how to find good threshold for flame graph
                             showSign = true)
  }.let { profilerMessage("ui.flamechart.tooltip.difference",
                          "<b>$it</b>",
                          metricPrinter.print(metric, diff.baselineValue),
                          metricPrinter.print(metric, diff.value)) }

  /**
   * Shows the same text as the tooltip, converted to HTML for a label.
   */
  override fun createFrameMetricsComponent(uiInfo: UIVisibleCallTreeNodeInfo): JComponent {
    require(uiInfo is UIVisibleCallTreeNodeInfo.Diff)
    return label(toHtml(getDifferenceTooltipText(uiInfo)))
  }
}
