/*
 * Builds list, tree and timeline cell renderers that draw one thread entry as styled text
 * segments, with a small metric value aligned to the right. All three renderers go through
 * commonCustomizeCellRenderer, which appends the text and stores the metric text, width, offset
 * and color in the mutable fields at the bottom. The list renderer's paintComponent then reads
 * those fields to draw the metric and clip the main text. Every renderer made from one
 * ThreadInfoRenderer shares these fields, so each cell must be customized right before it is
 * painted.
 */
package com.intellij.profiler.ui.threadview

import com.intellij.ide.ui.UISettings
import com.intellij.openapi.util.SystemInfo
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.model.AllThreadsMerged
import com.intellij.profiler.model.JVMThread
import com.intellij.profiler.model.NativeThread
import com.intellij.profiler.ui.timeline.DefaultNode
import com.intellij.profiler.ui.timeline.DefaultTimelineCellRenderer
import com.intellij.profiler.ui.timeline.TimelineComponent
import com.intellij.profiler.ui.timeline.TimelineModel
import com.intellij.profiler.ui.timeline.TimelinePanel
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.ComponentUtil
import com.intellij.ui.JBColor
import com.intellij.ui.RelativeFont
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.SimpleTextAttributes.GRAY_ATTRIBUTES
import com.intellij.ui.SimpleTextAttributes.REGULAR_ATTRIBUTES
import com.intellij.ui.SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.speedSearch.SpeedSearchUtil
import com.intellij.util.ui.NamedColorUtil
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JScrollBar
import javax.swing.JTree
import kotlin.math.max

/**
 * Renders a [UIVisibleThreadInfo] as
 *
 * `JVM: name metrics` when there are both JVM and native items present
 *
 * `name metrics` when there are only JVM threads or only native threads present
 */
internal class ThreadInfoRenderer(threads: Collection<UIVisibleThreadInfo>) {
  /**
   * True when every non-merged thread is a JVM thread, or every one is native; an empty list after
   * filtering also gives true, so no type prefix is shown.
   */
  private val oneType = threads
    .filter { it.threadInfo !is AllThreadsMerged }
    .run { all { it.threadInfo is JVMThread } || all { it.threadInfo is NativeThread } }

  fun SimpleColoredComponent.commonCustomizeCellRenderer(parent: JComponent, value: Any?, selected: Boolean) {
    // Reset before the type check so that a non-thread value, or one without a metric, does not
    // paint the previous cell's metric.
    myMetricsText = null
    myMetricsWidth = 0
    if (value !is UIVisibleThreadInfo) return

    val text = attributedTextWithSpaces(value)
    text.forEach { (str, attr) -> append(str, attr) }

    SpeedSearchUtil.applySpeedSearchHighlighting(parent, this, false, selected)

    // Metric measuring needs a font; without one, myMetricsText stays null and paintComponent
    // skips the metric.
    if (font != null) {
      myMetricsText = value.primaryMetricValue.representation
      if (!myMetricsText.isNullOrEmpty()) {
        val metricsFont = RelativeFont.SMALL.derive(font)
        val fontMetrics = getFontMetrics(metricsFont)
        myMetricsWidth = fontMetrics.stringWidth(myMetricsText!!)
        // maxMetricWidth only ever grows and is never reset, so it tracks the widest metric
        // rendered so far.
        maxMetricWidth = max(maxMetricWidth, myMetricsWidth)
        // Half the line height serves as the gap added to the preferred width and, halved again,
        // as the x shift when drawing.
        myMetricsOffset = fontMetrics.height / 2
        myMetricsColor = if (selected) NamedColorUtil.getListSelectionForeground(true) else GRAY_ATTRIBUTES.fgColor
      }
    }
  }

  /**
   * Provides renderer to render [UIVisibleThreadInfo] in lists
   */
  fun listCellRenderer() = object : ColoredListCellRenderer<UIVisibleThreadInfo>() {
    override fun customizeCellRenderer(list: JList<out UIVisibleThreadInfo>, value: UIVisibleThreadInfo?, index: Int, selected: Boolean,
                                       hasFocus: Boolean) {
      commonCustomizeCellRenderer(list, value, selected)
    }

    override fun paintComponent(g: Graphics) {
      UISettings.setupAntialiasing(g)

      val text = myMetricsText
      if (font != null && text != null) {
        getStartingPointToRenderMetrics()?.let { point ->
          val mx = point.x
          val my = point.y
          g.color = myMetricsColor
          g.font = RelativeFont.SMALL.derive(font)
          g.drawString(text, mx + myMetricsOffset / 2, SimpleColoredComponent.getTextBaseLine(g.fontMetrics, my))
          // The clip ends the regular text, which super paints next, where the widest metric would
          // begin: with mx 200, width 30 and max 50, text is cut at x 180. The height my limits
          // the clip to the cell.
          g.clipRect(0, 0, mx + myMetricsWidth - maxMetricWidth, my)
        }
      }

      super.paintComponent(g)
    }

    // Returns null when there is no metric or the computed x or the height is not positive, and
    // the metric is then not drawn.
    private fun getStartingPointToRenderMetrics(): Point? {
      if (myMetricsWidth <= 0) return null
      val scrollPane = ComponentUtil.getParentOfType(JBScrollPane::class.java, this)
      val viewport = scrollPane?.viewport
      // inside a scroll pane, use the right edge of the visible area of the viewport
      val w = if (viewport != null) viewport.extentSize.width + viewport.viewPosition.x else width
      val sw = scrollPane?.verticalScrollBar?.let { getWidthIfNeededToAdjustMetricPosition(it) } ?: 0
      // Example: a viewport extent of 300 at view x 0, a metric of 40, an offset of 8 and no
      // scroll bar adjustment give x = 252.
      val x = w - myMetricsWidth - myMetricsOffset - sw
      val y = height
      return if (x > 0 && y > 0) Point(x, y) else null
    }

    override fun getPreferredSize(): Dimension {
      val size = super.getPreferredSize()
      if (myMetricsWidth > 0) {
        // Reserves room for the metric so the list's preferred width leaves space on the right of
        // the text.
        size.width += myMetricsWidth + myMetricsOffset
      }

      return size
    }

    private fun getWidthIfNeededToAdjustMetricPosition(scrollBar: JScrollBar): Int {
      // The width is subtracted only on non-Mac systems, and only for a scroll bar that is visible
      // and not opaque.
      return if (!SystemInfo.isMac && !scrollBar.isOpaque && scrollBar.isVisible) scrollBar.width else 0
    }
  }

  /**
   * Provides renderer to render [UIVisibleThreadInfo] in timelines
   */
  fun <T, F> timelineCellRenderer(panelComponentSelector: (TimelinePanel<DefaultNode<T>, *>) -> JComponent,
                                  eventColor: (F) -> JBColor) =
    object : DefaultTimelineCellRenderer<DefaultNode<T>, F>() {
      override fun customizeCellRenderer(panel: TimelinePanel<DefaultNode<T>, *>, value: DefaultNode<T>,
                                         isSelected: Boolean, hasFocus: Boolean) {
        // panelComponentSelector chooses the component used for speed search highlighting, and
        // value.data must be a UIVisibleThreadInfo for anything to render.
        commonCustomizeCellRenderer(panelComponentSelector(panel), value.data, isSelected)
      }

      override fun getBackground(panel: TimelineComponent<*, F>, node: TimelineModel.TimelineInterval<F>): JBColor? {
        // Intervals with content take eventColor; if the content is null, the default background
        // is used.
        return node.content?.let(eventColor) ?: super.getBackground(panel, node)
      }
    }

  fun treeCellRenderer() = object : ColoredTreeCellRenderer() {
    override fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean,
                                       leaf: Boolean, row: Int, hasFocus: Boolean) {
      // Tree values are untyped, so nodes that are not thread infos render as empty cells.
      commonCustomizeCellRenderer(tree, value, selected)
    }
  }

  /**
   * Puts a regular-style single space between segments, so [JVM:, main, 3 ms] becomes JVM:, " ",
   * main, " ", 3 ms; an empty list stays empty through reduceOrNull.
   */
  private fun attributedTextWithSpaces(value: UIVisibleThreadInfo) =
    attributedText(value)
      .map { mutableListOf(it) }
      .reduceOrNull { acc, pair -> (acc + (" " to REGULAR_ATTRIBUTES) + pair).toMutableList() }
    ?: listOf()

  private fun attributedText(value: UIVisibleThreadInfo): List<Pair<String, SimpleTextAttributes>> {
    val threadInfo = value.threadInfo
    // The merged entry shows only a bold label, with no type prefix and no secondary metric.
    if (threadInfo is AllThreadsMerged) return listOf(profilerMessage("ui.allThreadsMerged") to REGULAR_BOLD_ATTRIBUTES)

    val result = mutableListOf<Pair<String, SimpleTextAttributes>>()

    // Show thread type if mixed
    if (!oneType) {
      val type = if (threadInfo is JVMThread) "JVM:" else "Native:"
      result.add(type to GRAY_ATTRIBUTES)
    }

    // The placeholder replaces both name and secondary metric; a thread with only a native id
    // shows its secondary metric without a name.
    if (threadInfo.name.isEmpty() && threadInfo.nativeId.isEmpty()) {
      result.add(("<" + profilerMessage("ui.noThreadInfo") + ">") to GRAY_ATTRIBUTES)
    }
    else {
      if (threadInfo.name.isNotEmpty()) {
        result.add(threadInfo.name to REGULAR_ATTRIBUTES)
      }

      val secondaryMetric = value.secondaryMetricsRepresentation
      if (secondaryMetric.isNotEmpty()) {
        result.add(secondaryMetric to GRAY_ATTRIBUTES)
      }
    }

    return result
  }

  /**
   * Joins the same segments with single spaces, so speed search matches the visible text, which
   * excludes the primary metric.
   */
  fun speedSearchText(value: UIVisibleThreadInfo) = attributedText(value).joinToString(" ") { it.first }

  var myMetricsText: String? = null
  var myMetricsColor: Color? = null
  var myMetricsWidth: Int = 0
  var myMetricsOffset: Int = 0
  private var maxMetricWidth: Int = 0
}
