package com.intellij.profiler.ui.timeline

import com.intellij.ui.charts.Grid
import com.intellij.ui.charts.XYLineChart
import com.intellij.ui.charts.findScale
import com.intellij.ui.components.Magnificator
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Dimension
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JViewport
import javax.swing.SwingUtilities
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The header's grid lines: every step of the chart's scale within the shown range. */
internal class HeaderGridLines(
  private val chart: XYLineChart<Long, Double>,
  @Suppress("unused") private val grid: Grid<Long, Double>,
  private val header: TimelineComponent<*, *>.Header,
  private val component: TimelineComponent<*, *>
) : Iterable<Long> {
  override fun iterator(): Iterator<Long> {
    val min = chart.ranges.xMin
    val max = chart.ranges.xMax
    // The step is kept at 1 or more, so the floorDiv below never divides by zero and the sequence
    // always moves forward.
    val step = chart.findScale(min, max, header.spaceWidth).coerceAtLeast(1)
    val start = component.range.start
    // Lines sit on whole steps counted from the range start, as the labels do.
    val first = start + Math.floorDiv(min - start + step - 1, step) * step
    // Example: start 100, min 250, step 100 gives floorDiv(249, 100) = 2, so first is 300, the
    // first whole step at or after min. With min 50 it gives 0, so first is 100.
    return generateSequence(first) { it + step }.takeWhile { it <= max }.iterator()
  }
}

internal object ToStringConverter : (Any?) -> String {
  override fun invoke(node: Any?): String = node.toString()
}

/** The header height: on change the tree header and the chart header take it. */
internal class HeaderHeightProperty(initial: Int, private val panel: TimelinePanel<*, *>) : ReadWriteProperty<Any?, Int> {
  private var value = initial

  override fun getValue(thisRef: Any?, property: KProperty<*>): Int = value

  override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
    // An unchanged height does nothing, so no relayout is queued.
    if (this.value == value) return
    this.value = value
    // Only the height changes; each header keeps its preferred width.
    panel.header.preferredSize = Dimension(panel.header.preferredSize.width, value)
    panel.chart.headerHeight = value
    panel.chart.header.preferredSize = Dimension(panel.chart.header.preferredSize.width, value)
    panel.revalidate()
  }
}

/** The scroll pane of the chart; it shares the tree's vertical bar. */
internal class ChartScrollPane(@Suppress("unused") panel: TimelinePanel<*, *>, chart: JComponent) :
  JScrollPane(chart, VERTICAL_SCROLLBAR_NEVER, HORIZONTAL_SCROLLBAR_ALWAYS)

/** The nodes of the visible tree rows, first to last. */
internal class VisibleRowNodesIterator(first: Int, private val last: Int, private val panel: TimelinePanel<*, *>) : Iterator<Any?> {
  private var row = first
  override fun hasNext(): Boolean = row <= last
  /**
   * Gives null for a row that has no path.
   */
  override fun next(): Any? = panel.tree.getPathForRow(row++)?.lastPathComponent
}

/** The collapsed side panel: the expand button under a gap as high as the header. */
internal class CollapsedSidePanel(header: JComponent, expandButton: JComponent) : BorderLayoutPanel() {
  init {
    // The strut is as high as the header, so the button lines up with the rows under it.
    addToTop(javax.swing.Box.createVerticalStrut(header.preferredSize.height) as JComponent)
    addToCenter(expandButton)
  }
}

internal class ExpandOnClick(private val controller: TimelinePanel<*, *>.MyEventContentController<*, *, *>) : MouseAdapter() {
  override fun mouseClicked(e: MouseEvent) = controller.toggleExpand(true)
}

/** Scrolls the view by dragging, and zooms with the magnify gesture. */
internal abstract class ScrollableMouseAdapter : MouseAdapter(), Magnificator {
  private var last: Point? = null

  override fun mousePressed(event: MouseEvent) {
    // The point is taken in root coordinates rather than the view's, because scrolling moves the
    // view under the mouse and would skew the next delta.
    last = SwingUtilities.convertPoint(event.component, event.point, null)
  }

  override fun mouseDragged(event: MouseEvent) {
    // Nothing happens for a drag that did not start with a press here.
    val from = last ?: return
    val to = SwingUtilities.convertPoint(event.component, event.point, null)
    val viewport = SwingUtilities.getAncestorOfClass(JViewport::class.java, event.component) as? JViewport ?: return
    val view = viewport.view as? JComponent ?: return
    val rect = viewport.viewRect
    // The view moves against the drag: dragging 10 px right shifts the visible rect 10 px left.
    rect.translate(from.x - to.x, from.y - to.y)
    view.scrollRectToVisible(rect)
    last = to
  }

  override fun mouseReleased(event: MouseEvent) {
    last = null
  }
}

/** Keeps the hovered row of the tree and the chart beside it the same, and repaints both as it moves. */
internal class HoverHighlighter {
  var tree: javax.swing.JTree? = null

  fun hover(row: Int) {
    val tree = tree ?: return
    // The same row again sets nothing and repaints nothing.
    if (com.intellij.ui.hover.TreeHoverListener.getHoveredRow(tree) == row) return
    com.intellij.ui.hover.TreeHoverListener.setHoveredRow(tree, row)
    (SwingUtilities.getAncestorOfClass(TimelinePanel::class.java, tree) ?: tree).repaint()
  }
}

/** Hovering [component] highlights the tree row under the mouse, on the tree and the chart alike. */
internal fun addHoverHighlighter(component: JComponent, highlighter: HoverHighlighter) {
  // A component that is not a tree does nothing on mouse moves until a tree has been given to the
  // same highlighter.
  if (component is javax.swing.JTree) highlighter.tree = component
  val adapter = object : MouseAdapter() {
    override fun mouseMoved(e: MouseEvent) {
      val tree = highlighter.tree ?: return
      // Only y counts, taken in tree coordinates, so a chart row maps to the tree row at the same
      // height.
      val y = SwingUtilities.convertPoint(component, e.point, tree).y
      // This finds the nearest row even below the last one; the bounds check below turns a y
      // outside every row into -1, as does an empty tree.
      val row = tree.getClosestRowForLocation(0, y)
      val bounds = row.takeIf { it >= 0 }?.let { tree.getRowBounds(it) }
      highlighter.hover(if (bounds != null && y >= bounds.y && y < bounds.y + bounds.height) row else -1)
    }

    // -1 clears the hover.
    override fun mouseExited(e: MouseEvent) = highlighter.hover(-1)
  }
  component.addMouseListener(adapter)
  component.addMouseMotionListener(adapter)
}
