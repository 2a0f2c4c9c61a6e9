/*
 * Gives the default look of timeline rows. One SimpleColoredComponent is reused for every tree
 * cell: getNodeRendererComponent clears it, refills it through customizeCellRenderer, and returns
 * the same instance. Intervals are painted as bars in the color from getBackground. Selection and
 * hover checks return false unless a subclass overrides them.
 */
package com.intellij.profiler.ui.timeline

import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.JBColor
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.Component
import java.awt.Graphics2D

object TimelineColors {
  object Timeline {
    /**
     * JBColor takes the light-theme color first and the dark-theme color second.
     */
    val eventsBackground: JBColor = JBColor(Color(0x8FB6E8), Color(0x4A6C96))
    val hoverEventsBackground: JBColor = JBColor(Color(0xEDF3FC), Color(0x2E3B4C))
  }
}

/**
 * Paints each interval as a filled bar, and the tree cell as colored text that [customizeCellRenderer] fills in.
 */
open class DefaultTimelineCellRenderer<T, F> : SimpleColoredComponent(), TimelineCellRenderer<T, F> {
  override fun isSelected(row: Int): Boolean = false
  override fun getSelectionBackground(): Color = UIUtil.getTreeBackground(true, true)
  override fun isHovered(row: Int): Boolean = false
  override fun getHoverBackground(): Color = TimelineColors.Timeline.hoverEventsBackground

  override fun getNodeRendererComponent(panel: TimelinePanel<T & Any, *>, value: T, isSelected: Boolean, hasFocus: Boolean): Component {
    // The same component serves every cell, so without clear() the text of earlier cells would
    // pile up.
    clear()
    customizeCellRenderer(panel, value, isSelected, hasFocus)
    return this
  }

  /** Fills the cell of [value]; by default with its text. */
  open fun customizeCellRenderer(panel: TimelinePanel<T & Any, *>, value: T, isSelected: Boolean, hasFocus: Boolean) {
    append(value.toString())
  }

  open fun getBackground(panel: TimelineComponent<*, F>, node: TimelineModel.TimelineInterval<F>): JBColor? =
    TimelineColors.Timeline.eventsBackground

  override fun paint(panel: TimelineComponent<*, F>, g: Graphics2D, node: TimelineModel.TimelineInterval<F>) {
    // A null color from getBackground leaves the interval unpainted.
    g.color = getBackground(panel, node) ?: return
    val bounds = g.clipBounds ?: return
    // The bar fills the clip region, shrunk by 2 px at top and bottom. A clip at y 10 with height
    // 20 gives a bar at y 12 that is 16 high.
    g.fillRect(bounds.x, bounds.y + 2, bounds.width, bounds.height - 4)
  }

  /**
   * Shows the content's text, or an empty tooltip when content is null.
   */
  override fun getTooltipText(node: TimelineModel.TimelineInterval<F>): String = node.content?.toString() ?: ""
}
