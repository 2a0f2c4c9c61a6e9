package com.intellij.profiler.ui.timeline

import com.intellij.ui.JBColor
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Rectangle

/**
 * A vertical line across the timeline and its header; positions are relative to the visible rectangle.
 */
sealed class TimelineSlider(private val color: Color) {
  abstract val drawPosition: Int

  fun drawPanelPart(g: Graphics2D, visibleRect: Rectangle) {
    // A negative position means the slider has no place, so nothing is drawn.
    if (drawPosition < 0) return
    g.color = color
    g.drawLine(visibleRect.x + drawPosition, visibleRect.y, visibleRect.x + drawPosition, visibleRect.y + visibleRect.height)
  }

  /** Draws the line over the header chart with a dot at [pointCenterY] (none when negative) and the labels beside it. */
  fun drawChartPart(g: Graphics2D, visibleRect: Rectangle, pointCenterY: Int, labels: List<String>) {
    if (drawPosition < 0) return
    g.color = color
    // Here x is used as is, from y 0, unlike drawPanelPart, which offsets by the visible rect.
    g.drawLine(drawPosition, 0, drawPosition, visibleRect.height)
    // The dot is 6 px across and centred on the line.
    if (pointCenterY >= 0) g.fillOval(drawPosition - 3, pointCenterY - 3, 6, 6)
    val lineHeight = g.fontMetrics.height
    // Labels sit 4 px right of the line, one line height apart; the first baseline is at one line
    // height.
    labels.forEachIndexed { i, label -> g.drawString(label, drawPosition + 4, lineHeight * (i + 1)) }
  }

  /** Follows the mouse; -1 while the pointer is outside. */
  class Moving : TimelineSlider(JBColor.GRAY) {
    var positionX: Int = -1
    override val drawPosition: Int get() = positionX
  }

  /** Stays at a time the user clicked; -1 when none. */
  class Fixed(private val component: TimelineComponent<*, *>) : TimelineSlider(JBColor.BLUE) {
    var time: Long = -1
    /**
     * Screen x minus visibleRect.x, so the position is relative to the visible part like Moving's.
     */
    override val drawPosition: Int
      get() = if (time < 0) -1 else component.toScreenCoordinate(time) - component.visibleRect.x
  }
}
