/*
 * Renders flame graph nodes; paint is the only member an implementation must supply, while text,
 * tooltips, the pre-paint hook and colour preprocessing default to null or no-op.
 */
package com.intellij.profiler.ui.flamegraph

import com.intellij.ui.components.JBLabel
import java.awt.Graphics2D
import javax.swing.JComponent

interface FlameGraphRenderer<T: Any> {
  fun paint(component: FlameGraphPanel<T>, g: Graphics2D, bounds: FlameGraphNode<T>)

  fun getDisplayableText(model: FlameGraphModel<T>, node: T): String? = null

  fun getTooltipText(model: FlameGraphModel<T>, node: T): String? = null

  /**
   * Overriding getTooltipText alone is enough for a tooltip: its text is wrapped in a label, and a
   * null text gives no tooltip.
   */
  fun getTooltipComponent(model: FlameGraphModel<T>, node: T): JComponent? = getTooltipText(model, node)?.let { JBLabel(it) }

  fun beforePaint(component: FlameGraphPanel<T>, g: Graphics2D) {}

  fun colorsPreprocessor(): FlameChartColorsPreprocessor<T>? = null
}
