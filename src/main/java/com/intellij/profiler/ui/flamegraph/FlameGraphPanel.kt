package com.intellij.profiler.ui.flamegraph

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.ui.BACKGROUND
import com.intellij.profiler.ui.ProfilerTabComponentNameWithId
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.geom.Rectangle2D
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JViewport
import javax.swing.Scrollable
import kotlin.math.max

/** Keeps a point of a scrolled component in place on screen while [change] resizes the component. */
fun interface ViewScroller {
  fun scroll(component: JComponent, change: () -> Unit)
}

/** Keeps the point [anchor] gives (in the component's coordinates) where it is in the viewport. */
class AnchorViewScroller(private val anchor: (JComponent) -> Point) : ViewScroller {
  override fun scroll(component: JComponent, change: () -> Unit) {
    // Outside a viewport there is no on-screen position to keep, so only the change is applied.
    val viewport = component.parent as? JViewport
    if (viewport == null) {
      change()
      return
    }
    val point = anchor(component)
    // The anchor as a share of the old width; 0 for a zero-width component avoids dividing by
    // zero.
    val share = if (component.width == 0) 0.0 else point.x.toDouble() / component.width
    // How far the anchor is from the viewport's left edge, kept across the change.
    val offset = point.x - viewport.viewPosition.x
    change()
    // Both validations must run before the preferred and extent sizes are read, or they still
    // reflect the old size.
    component.revalidate()
    viewport.validate()
    // Example: an anchor at 300 of width 1000 with the view at 100 gives share 0.3 and offset 200;
    // at width 2000, x = 600 - 200 = 400.
    val x = (share * component.preferredSize.width - offset).toInt()
    // Stops the view at the right end; 0 when the component is no wider than the viewport.
    val maxX = max(0, component.preferredSize.width - viewport.extentSize.width)
    viewport.viewPosition = Point(x.coerceIn(0, maxX), viewport.viewPosition.y)
  }
}

/**
 * A flame graph: each frame one row above its caller (below it in an icicle graph) and as wide as its share. [zoom]
 * widens the graph in its scroll pane; the renderer draws the frames.
 */
open class FlameGraphPanel<T : Any>(val project: Project, val componentId: ProfilerTabComponentNameWithId) : JComponent(), Disposable, Scrollable {
  var nodes: FlameGraphNodes<T> = FlameGraphNodes.empty()
    private set

  var model: FlameGraphModel<T> = FlameGraphModel.createEmptyModel()
    set(value) {
      field = value
      // Nodes are rebuilt before nodesChanged so the layout uses the new model's frames.
      nodes = value.createNodes()
      // The old selection and search hit belong to the old model's frames, so both are cleared.
      selectedNode = null
      searchResultNode = null
      zoom = 1.0
      searchToolbar.update(value)
      nodesChanged()
    }

  lateinit var renderer: FlameGraphRenderer<T>
  var tooltip: FlameGraphTooltip<T>? = null

  /**
   * Renames the JVM setter so it does not clash with setInverted.
   */
  @set:JvmName("assignInverted")
  var isInverted: Boolean = false
    set(value) {
      field = value
      repaint()
    }

  fun setInverted(inverted: Boolean) {
    isInverted = inverted
  }

  val rowHeight: Int = 20

  var selectedNode: FlameGraphNode<T>? = null
    set(value) {
      field = value
      repaint()
    }

  var searchResultNode: FlameGraphNode<T>? = null
    internal set(value) {
      field = value
      repaint()
    }

  /** How many times the graph is wider than its viewport. */
  var zoom: Double = 1.0
    set(value) {
      // Below 1 the graph would be narrower than its viewport.
      field = value.coerceIn(1.0, MAX_ZOOM)
      revalidate()
      repaint()
    }

  internal val searchToolbar: FlameGraphSearchToolbar<T> by lazy { FlameGraphSearchToolbar(project, this) }

  init {
    background = BACKGROUND
    isOpaque = true
    isFocusable = true
    toolTipText = null
  }

  /** Lays out and draws the frames anew after they changed. */
  fun nodesChanged() {
    revalidate()
    repaint()
  }

  /**
   * Rows count from the lowest depth of all frames, unfolded ones included, so the lowest frame
   * sits in row 0.
   */
  private val minDepth: Int get() = nodes.toList().minOfOrNull { it.depth } ?: 0

  /** Where [node] is drawn. */
  fun nodeBounds(node: FlameGraphNode<T>): Rectangle2D {
    val row = node.depth - minDepth
    // Upright, row 0 is at the bottom. Example: height 100 and row 0 gives y = 80. Inverted, row 0
    // is at the top.
    val y = if (isInverted) row * rowHeight else height - (row + 1) * rowHeight
    return Rectangle2D.Double(node.start * width, y.toDouble(), (node.end - node.start) * width, rowHeight.toDouble())
  }

  /** The frame at [point], if any. */
  fun nodeAt(point: Point): FlameGraphNode<T>? = nodes.find { nodeBounds(it).contains(point) }

  /** Picks the frame of [content] and scrolls to it. */
  fun selectNode(content: T) {
    val node = nodes.find { it.content == content } ?: return
    selectedNode = node
    scrollTo(node)
  }

  /** Scrolls so that [node] is in view, zooming in when it is too narrow to see. */
  fun scrollTo(node: FlameGraphNode<T>) {
    val share = node.end - node.start
    // A frame under 2% of the viewport is zoomed to 30%. Example: share 0.001 gives zoom 300.
    // Share 0 is skipped to avoid dividing by zero.
    if (share > 0 && share * zoom < 0.02) zoom = 0.3 / share
    val viewport = parent as? JViewport
    // Lays out the new width before the frame's bounds are scrolled to.
    viewport?.validate()
    scrollRectToVisible(nodeBounds(node).bounds)
  }

  /** Widens the graph so that [node] fills the view. */
  fun zoomTo(node: FlameGraphNode<T>) {
    val share = node.end - node.start
    // A zero-width frame would need infinite zoom.
    if (share <= 0) return
    // The zoom setter caps this at MAX_ZOOM.
    zoom = 1 / share
    (parent as? JViewport)?.let { viewport ->
      viewport.validate()
      // Puts the frame's left edge at the viewport's left edge.
      viewport.viewPosition = Point((node.start * preferredSize.width).toInt(), viewport.viewPosition.y)
    }
    selectedNode = node
  }

  fun changeZoom(scroller: ViewScroller, eval: (Double) -> Double) {
    scroller.scroll(this) { zoom = eval(zoom) }
  }

  /** A scroll pane that zooms this graph on touchpad gestures, with the search bar above it. */
  fun createScrollPane(): JScrollPane = object : SmoothScrollPane<FlameGraphPanel<T>>(this@FlameGraphPanel) {
    override fun getCurrentZoom(): Double = component.zoom
    override fun changeZoom(scroller: ViewScroller, eval: (Double) -> Double) = component.changeZoom(scroller, eval)
  }.apply {
    border = null
    horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
  }

  override fun getPreferredSize(): Dimension {
    val viewport = parent as? JViewport
    // Zoom is relative to the viewport width; 400 is used outside a viewport.
    val width = ((viewport?.extentSize?.width ?: 400) * zoom).toInt()
    val rows = if (nodes.isEmpty()) 0 else nodes.maxDepth - minDepth + 1
    // At least the viewport's height, so the background fills it.
    return Dimension(width, max(rows * rowHeight, viewport?.extentSize?.height ?: 0))
  }

  override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
  override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = rowHeight
  override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = visibleRect.height
  /**
   * At zoom 1 the graph matches the viewport width, with no horizontal scrolling.
   */
  override fun getScrollableTracksViewportWidth(): Boolean = zoom <= 1.0
  override fun getScrollableTracksViewportHeight(): Boolean = false

  override fun paintComponent(g: Graphics) {
    // A copy, so the hint and colour stay off the caller's Graphics; it is disposed in finally.
    val g2 = g.create() as Graphics2D
    try {
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
      g2.color = background
      g2.fillRect(0, 0, width, height)
      // Until a renderer is set, only the background is painted.
      if (!::renderer.isInitialized) return
      renderer.beforePaint(this, g2)
      val clip = g2.clipBounds ?: Rectangle(0, 0, width, height)
      nodes.forEach { node ->
        val bounds = nodeBounds(node)
        // Frames narrower than half a pixel or outside the clip are not drawn.
        if (bounds.width >= 0.5 && bounds.intersects(clip)) renderer.paint(this, g2, node)
      }
    }
    finally {
      g2.dispose()
    }
  }

  override fun dispose() {
    tooltip?.hide()
  }

  companion object {
    const val MAX_ZOOM: Double = 1e6
  }
}

/** A call-usage tree as a flame graph: the children of a node, folded groups showing the children of their last nodes. */
open class CallUsageNodeFlameGraphModel<Call : BaseCallStackElement>(private val rootNode: CallTreeNode<out Call>)
  : DefaultFlameGraphModel<CallTreeNode<Call>>() {
  @Suppress("UNCHECKED_CAST")
  override val root: CallTreeNode<Call>? get() = rootNode as CallTreeNode<Call>

  /**
   * The root is drawn only when it carries data.
   */
  override val isRootNodeVisible: Boolean get() = rootNode.data != null

  /**
   * A node without data is worth the sum of its children's values.
   */
  protected fun valueOf(node: CallTreeNode<*>): Long = node.data?.value ?: node.children.sumOf { it.data?.value ?: 0L }

  override fun getChildren(node: CallTreeNode<Call>): List<CallTreeNode<Call>> = getActualChildren(node)

  /** The children drawn: those of the group's last nodes for a folded group. */
  fun getActualChildren(node: CallTreeNode<Call>): List<CallTreeNode<Call>> =
    if (node is com.intellij.profiler.ui.grouping.FoldingNodesGroup<*> && node.isFolded) {
      @Suppress("UNCHECKED_CAST")
      node.groupEnd.flatMap { it.children } as List<CallTreeNode<Call>>
    }
    else node.children

  override fun getExactFractionOfParent(parent: CallTreeNode<Call>, child: CallTreeNode<Call>): com.intellij.profiler.api.Fraction =
    com.intellij.profiler.api.Fraction(valueOf(child), max(valueOf(parent), getChildren(parent).sumOf { valueOf(it) }))

  override fun CallTreeNode<Call>.containsAsGroupEnd(node: CallTreeNode<Call>): Boolean =
    (this as? com.intellij.profiler.ui.grouping.FoldingNodesGroup<*>)?.groupEnd?.any { it === node } == true

  override fun CallTreeNode<Call>.groupSize(): Int = (this as com.intellij.profiler.ui.grouping.FoldingNodesGroup<*>).size - 1

  override fun doCreateFlameGraphNode(content: CallTreeNode<Call>, start: Double, end: Double, depth: Int): FlameGraphNode<CallTreeNode<Call>> =
    if (content is com.intellij.profiler.ui.grouping.FoldingNodesGroup<*>) GroupRootFlameGraphNode(content, content, start, end, depth)
    else super.doCreateFlameGraphNode(content, start, end, depth)

  override fun create(alwaysVisible: Array<FlameGraphNode<CallTreeNode<Call>>>,
                      visibleUnfolded: Map<CallTreeNode<Call>, Array<FlameGraphNode<CallTreeNode<Call>>>>): FlameGraphNodes<CallTreeNode<Call>> {
    @Suppress("UNCHECKED_CAST")
    val placed = (alwaysVisible as Array<FlameGraphNode<CallTreeNode<Call>>?>).filterNotNull().toTypedArray()
    // A new mutable map, as FoldableFlameGraphNodes takes one.
    return com.intellij.profiler.ui.grouping.FoldableFlameGraphNodes(placed, visibleUnfolded.toMutableMap())
  }

  /** The frames under [node], laid out in [updateXInterval] from row [startingLayer]; a node [isFolded] tells gets no children. */
  fun createNodes(
    node: CallTreeNode<Call>?,
    innerChainMargin: Int,
    updateXInterval: ClosedFloatingPointRange<Double>,
    startingLayer: Int,
    visibleChildrenOnly: Boolean,
    getChildren: (CallTreeNode<Call>) -> List<CallTreeNode<Call>>,
    isFolded: (CallTreeNode<Call>) -> Boolean,
  ): com.intellij.profiler.ui.grouping.FoldableFlameGraphNodes<Call> {
    if (node == null) return com.intellij.profiler.ui.grouping.FoldableFlameGraphNodes.empty()
    // The node itself is included, and descent stops at nodes isFolded marks.
    @Suppress("UNCHECKED_CAST")
    return createNodes(node, innerChainMargin, updateXInterval.start, updateXInterval.endInclusive, startingLayer, includeRoot = true,
                       computeChildren = getChildren, stop = isFolded) as com.intellij.profiler.ui.grouping.FoldableFlameGraphNodes<Call>
  }
}
