/*
 * Draws each frame of a call-tree flame graph: a fill coloured from the frame's call, an outline
 * when the frame is selected or found by the search, and the call's name cut to fit. For each
 * frame, paint asks shouldBeFilteredOut and getColor for the fill, backgroundType for the outline
 * and getDisplayableText for the label. Tooltips go through uiInfo, which turns a node into either
 * its diff values or its value with its shares of the root and of its parent. getTooltipText and
 * createFrameMetricsComponent are open to subclasses. filterValue is the only mutable state, and
 * every paint reads it.
 */
package com.intellij.profiler.ui.callusage

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.api.ValueMetricPrinter
import com.intellij.profiler.api.ValueMetricPrinterWithUnits
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.diff.DiffCallWithValue
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.ui.BaseCallStackElementRenderer
import com.intellij.profiler.ui.flamechart.FlameChartColorScheme
import com.intellij.profiler.ui.flamechart.FlameChartColors
import com.intellij.profiler.ui.flamegraph.FlameGraphModel
import com.intellij.profiler.ui.flamegraph.FlameGraphNode
import com.intellij.profiler.ui.flamegraph.FlameGraphPanel
import com.intellij.profiler.ui.flamegraph.FlameGraphRenderer
import com.intellij.profiler.ui.fractionToString
import com.intellij.ui.components.JBLabel
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RectangularShape
import javax.swing.JComponent
import javax.swing.JPanel

/** How a frame is marked: picked, found by the search, or plain. */
enum class BackgroundType { SELECTED, SEARCH_RESULT, REGULAR }

/**
 * Draws call-tree frames in warm colours picked by the call, with the call's name; frames under [filterValue] of the
 * root are drawn grey.
 */
open class FlameChartColorsRenderer(private val baseRenderer: BaseCallStackElementRenderer, protected val metric: ValueMetric)
  : FlameGraphRenderer<CallTreeNode<BaseCallStackElement>> {
  /** Frames narrower than this share of the root are filtered out. */
  var filterValue: Double = 0.0

  /**
   * Formats metric values with their units for the tooltip text.
   */
  private val printer = ValueMetricPrinterWithUnits(ValueMetricPrinter.Default)

  /**
   * The root may carry no data; its value is then the sum of its children's values. With no
   * children, that value is 0.
   */
  private fun valueOf(node: CallTreeNode<*>): Long = node.data?.value ?: node.children.sumOf { it.data?.value ?: 0L }

  /**
   * start and end are shares of the root's width. With filterValue 0.01, a frame spanning 0.200 to
   * 0.205 is greyed out, and a value of 0 turns filtering off.
   */
  fun shouldBeFilteredOut(component: FlameGraphPanel<CallTreeNode<BaseCallStackElement>>, bounds: FlameGraphNode<CallTreeNode<BaseCallStackElement>>): Boolean =
    filterValue > 0 && bounds.end - bounds.start < filterValue

  fun backgroundType(component: FlameGraphPanel<CallTreeNode<BaseCallStackElement>>, bounds: FlameGraphNode<CallTreeNode<BaseCallStackElement>>): BackgroundType =
    when {
      // Compares content by identity, so a frame matches even when it is a different
      // FlameGraphNode object for the same call-tree node. Selection wins over a search match.
      component.selectedNode?.content === bounds.content -> BackgroundType.SELECTED
      component.searchResultNode?.content === bounds.content -> BackgroundType.SEARCH_RESULT
      else -> BackgroundType.REGULAR
    }

  /**
   * colorFunction picks the fill or the text colour from the scheme. The scheme is keyed by the
   * call, so a call gets the same colour in every frame where it appears.
   */
  open fun getColor(node: FlameGraphNode<CallTreeNode<BaseCallStackElement>>, colorFunction: (FlameChartColorScheme) -> Color?): Color? =
    colorFunction(FlameChartColors.Regular(node.content.data?.call))

  override fun paint(component: FlameGraphPanel<CallTreeNode<BaseCallStackElement>>, g: Graphics2D, bounds: FlameGraphNode<CallTreeNode<BaseCallStackElement>>) {
    val rect = component.nodeBounds(bounds)
    // Leaves a one-pixel gap to the right and below each frame. The width never drops under 0.5,
    // so even the thinnest frame still paints a sliver.
    val inner = Rectangle2D.Double(rect.x, rect.y, maxOf(rect.width - 1, 0.5), rect.height - 1)
    g.color = if (shouldBeFilteredOut(component, bounds)) Color(0xDDDDDD) else getColor(bounds) { it.background } ?: Color.LIGHT_GRAY
    paintInnerRectangle(component, g, inner, bounds)
    when (backgroundType(component, bounds)) {
      // The outline sits one more pixel inside, so it stays within the frame's own fill.
      BackgroundType.SELECTED -> { g.color = Color(0x3574F0); g.draw(Rectangle2D.Double(inner.x, inner.y, inner.width - 1, inner.height - 1)) }
      BackgroundType.SEARCH_RESULT -> { g.color = Color(0xE5A000); g.draw(Rectangle2D.Double(inner.x, inner.y, inner.width - 1, inner.height - 1)) }
      BackgroundType.REGULAR -> Unit
    }
    // With no text, the frame keeps its fill and outline and gets no label.
    val text = getDisplayableText(component.model, bounds.content) ?: return
    val metrics = g.fontMetrics
    // With sticky text the name stays in view while the frame runs off the left of the view.
    val left = if (com.intellij.profiler.CommonProfilerUISettings.getInstance().state.flameGraphState.stickyText)
      maxOf(inner.x, component.visibleRect.x.toDouble()) else inner.x
    // Keeps 3 pixels of padding on each side. For example, with inner.x 100, width 200 and a
    // sticky left edge at 150, room is 300 - 150 - 6 = 144.
    val room = (inner.x + inner.width - left - 6).toInt()
    // If not even one 'W' fits, the label is skipped entirely.
    if (room < metrics.charWidth('W')) return
    var shown = text
    while (shown.isNotEmpty() && metrics.stringWidth(shown) > room) shown = shown.dropLast(1)
    // One more character is dropped to make space for the ellipsis. For example, "foo.bar" trimmed
    // to "foo.b" becomes "foo." followed by the ellipsis.
    if (shown.length < text.length) shown = shown.dropLast(1) + "\u2026"
    g.color = Color(0x1E1F22)
    // Centres the text vertically: the baseline sits half the spare height below the top, plus the
    // font ascent.
    g.drawString(shown, (left + 3).toInt(), (inner.y + (inner.height - metrics.height) / 2 + metrics.ascent).toInt())
  }

  /** Fills the frame in the colour already set. */
  open fun paintInnerRectangle(component: FlameGraphPanel<CallTreeNode<BaseCallStackElement>>, g: Graphics2D, innerRectangle: RectangularShape,
                               bounds: FlameGraphNode<CallTreeNode<BaseCallStackElement>>) {
    g.fill(innerRectangle)
  }

  /**
   * Frames without a call, such as the root, show a message carrying the node's total value.
   */
  override fun getDisplayableText(model: FlameGraphModel<CallTreeNode<BaseCallStackElement>>, node: CallTreeNode<BaseCallStackElement>): String? =
    node.data?.call?.let { baseRenderer.getText(it) } ?: profilerMessage("ui.call.tree.root", valueOf(node))

  /** What the tooltip says of the node's value. */
  open fun getTooltipText(uiInfo: UIVisibleCallTreeNodeInfo): String = when (uiInfo) {
    is UIVisibleCallTreeNodeInfo.Regular -> profilerMessage("ui.flamechart.tooltip.value", printer.print(metric, uiInfo.value),
                                                            fractionToString(uiInfo.fractionOfAll), fractionToString(uiInfo.fractionOfParent))
    is UIVisibleCallTreeNodeInfo.Diff -> "${uiInfo.baselineValue} \u2192 ${uiInfo.value}"
  }

  /**
   * Places the tooltip text in a plain label under the call's name.
   */
  open fun createFrameMetricsComponent(uiInfo: UIVisibleCallTreeNodeInfo): JComponent = label(getTooltipText(uiInfo))

  protected fun label(text: String): JComponent = JBLabel(text)

  /**
   * Wraps the text in html tags so that a Swing label renders any markup in it.
   */
  protected fun toHtml(text: String): String = "<html>$text</html>"

  /**
   * Returns null for nodes without a call, so the root gets no tooltip.
   */
  private fun uiInfo(node: CallTreeNode<BaseCallStackElement>): UIVisibleCallTreeNodeInfo? {
    val call = node.data?.call ?: return null
    val diff = node.data as? DiffCallWithValue<*>
    // Diff data takes precedence: only its new and baseline values are used, and no shares are
    // computed.
    if (diff != null) return UIVisibleCallTreeNodeInfo.Diff(call, diff.newValue, diff.baselineValue)
    val value = valueOf(node)
    var root: CallTreeNode<*> = node
    // Walks up the parent links to the topmost node to find the total that the share of all is
    // measured against.
    while (root.parent != null) root = root.parent!!
    // A zero total gives a share of 0 instead of dividing by zero.
    fun share(total: Long) = if (total == 0L) 0.0 else value.toDouble() / total
    // For example, with value 30, root 120 and parent 60, the shares are 0.25 and 0.5. A node
    // without a parent measures against itself, which gives 1.0.
    return UIVisibleCallTreeNodeInfo.Regular(call, value, share(valueOf(root)), share(node.parent?.let(::valueOf) ?: value))
  }

  override fun getTooltipText(model: FlameGraphModel<CallTreeNode<BaseCallStackElement>>, node: CallTreeNode<BaseCallStackElement>): String? =
    uiInfo(node)?.let { "${baseRenderer.getText(it.call)}: ${getTooltipText(it)}" }

  /**
   * Returns null whenever uiInfo does. Otherwise the call's name goes on top and the metrics below
   * it, 4 pixels apart.
   */
  override fun getTooltipComponent(model: FlameGraphModel<CallTreeNode<BaseCallStackElement>>, node: CallTreeNode<BaseCallStackElement>): JComponent? {
    val info = uiInfo(node) ?: return null
    return JPanel(BorderLayout(0, 4)).apply {
      isOpaque = false
      add(JBLabel(baseRenderer.getText(info.call)), BorderLayout.NORTH)
      add(createFrameMetricsComponent(info), BorderLayout.CENTER)
    }
  }
}
