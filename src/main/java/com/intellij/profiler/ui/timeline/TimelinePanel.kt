/*
 * Shows a tree of model nodes beside a horizontally zoomable timeline chart, where each tree row
 * lines up with one chart row that paints that node's intervals. The chart takes its row height,
 * insets and visible rows from the tree, and the two scroll panes share one vertical scroll bar,
 * so expanding or collapsing the tree decides what the chart paints. Mouse and key input on the
 * chart drive tooltips, drag-to-zoom selection, pinch magnification and a fixed slider. Clicking
 * fixes the slider time and, when a content provider is given, pushes the hit interval into a
 * collapsible side panel. Toolbar actions change the zoom factor, which resizes the chart relative
 * to its visible width.
 */
package com.intellij.profiler.ui.timeline

import com.intellij.icons.AllIcons
import com.intellij.ide.IdeTooltip
import com.intellij.ide.IdeTooltipManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.RightAlignedToolbarAction
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor
import com.intellij.profiler.ui.CommonProfilerTabNameWithId
import com.intellij.profiler.ui.ExpandEventContentButton
import com.intellij.profiler.ui.SELECTED_TAB_COMPONENT_ID
import com.intellij.profiler.ui.BACKGROUND
import com.intellij.profiler.ui.isZoomKeyDown
import com.intellij.profiler.ui.flamegraph.AnchorViewScroller
import com.intellij.profiler.ui.timeline.TimelineComponent.Range
import com.intellij.ui.ColorUtil
import com.intellij.ui.ComponentUtil
import com.intellij.ui.JBColor
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.SideBorder
import com.intellij.ui.TreeSpeedSearch
import com.intellij.ui.charts.ChartComponent
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.Magnificator
import com.intellij.ui.hover.TreeHoverListener
import com.intellij.ui.render.RenderingUtil
import com.intellij.ui.scale.JBUIScale
import com.intellij.ui.tree.ui.PlainSelectionTree
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.containers.JBIterable
import com.intellij.util.containers.JBTreeTraverser
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.NamedColorUtil
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.UpdateScaleHelper
import com.intellij.util.ui.components.BorderLayoutPanel
import com.intellij.util.ui.tree.AbstractTreeModel
import com.intellij.util.ui.tree.TreeUtil

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Collections
import java.util.stream.IntStream

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.tree.TreeCellRenderer

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The same model feeds both the Swing tree (through MyTreeModelAdapter) and the chart's intervals.
 * When uiContentProvider is null there is no side panel, and every content update below is skipped
 * through the null-safe controller calls.
 */
class TimelinePanel<T : Any, F>(
  private val model: TimelineModel<T, F>,
  uiContentProvider: TimelineEventUIContentProvider<T, F, *>? = null,
  project: Project? = null
) : BorderLayoutPanel(), UiDataProvider {
  /**
   * MyChart forwards row height and insets to the tree, so chart rows and tree rows stay the same
   * height and line up.
   */
  val chart: TimelineComponent<T, F> = MyChart()
  /**
   * MyTree is an inner class built during construction. Its overrides reach chart and this panel,
   * and chart is declared above it, so chart is already set when those callbacks run.
   */
  @Suppress("LeakingThis")
  internal val tree = MyTree()
  internal val header = BorderLayoutPanel()
  /**
   * Used by the tree speed search, so changing it changes what typed text matches against.
   */
  var stringConverter: (T) -> String = ToStringConverter

  /**
   * Non-null only while a drag-to-zoom selection is in progress. Both the chart painter and the
   * header overlay read it to draw the selection band.
   */
  private var dragPoints: DragPoints? = null
  /**
   * Starts from the theme's table header height, or 25 if the theme has none. doLayout updates it
   * from getExpectedHeight.
   */
  private var headerHeight: Int by HeaderHeightProperty(JBUI.getInt("TableHeader.height", 25), this)
  private val updateScaleHelper = UpdateScaleHelper()
  private val toolbar = createToolbar()
  /**
   * Null when no content provider was passed. All uses go through ?. so that the panel still works
   * without a side panel.
   */
  private val eventContentController = uiContentProvider?.let { MyEventContentController(it, project) }

  val treeComponent: JComponent get() = tree
  var rowHeight: Int
    get() = tree.rowHeight
    set(value) {
      tree.rowHeight = value
    }

  var isRootVisible: Boolean
    get() = tree.isRootVisible
    set(value) {
      tree.isRootVisible = value
    }

  var isRootHandlesVisible: Boolean
    get() = tree.isRootHandlesVisible
    set(value) {
      tree.isRootHandlesVisible = value
    }

  var range: Range
    get() = chart.range
    set(value) {
      chart.range = value
    }

  /**
   * The cast holds as long as chart.cellRenderer is assigned only through this setter or the init
   * block, because both wrap the renderer in MyTimelineCellRendererAdapter.
   */
  var timelineRenderer: TimelineCellRenderer<T, F>
    get() = (chart.cellRenderer as MyTimelineCellRendererAdapter).delegate
    set(value) {
      chart.cellRenderer = MyTimelineCellRendererAdapter(value)
    }

  /**
   * Ratio of full chart width to visible width. For example, a width of 2000 with 500 visible
   * gives 4.0. Setting 2.0 with 500 visible gives a preferred width of 1000 and keeps the tree's
   * height, so rows do not change.
   */
  internal var zoom: Double
    get() = chart.width.toDouble() / chart.visibleRect.width
    set(newValue) {
      chart.preferredSize = Dimension((chart.visibleRect.width * newValue).roundToInt(), tree.height)
      chart.size = chart.preferredSize
      chart.repaint()
    }

  /**
   * Stored in the application-level profiler settings rather than in this panel, so the toggle is
   * shared and persisted.
   */
  private var dragToChangeZoom: Boolean
    get() = CommonProfilerUISettings.getInstance().state.timelineState.dragToChangeZoom
    set(value) {
      CommonProfilerUISettings.getInstance().state.timelineState.dragToChangeZoom = value
    }

  init {
    // The tree column takes the left 20% with the toolbar header above it, and the chart takes the
    // right side.
    val splitter = OnePixelSplitter(0.2f)
    val scroll = ScrollPaneFactory.createScrollPane(tree).apply {
      border = JBUI.Borders.empty()
    }
    val scroll2 = BorderLayoutPanel()
    header.addToTop(toolbar.component)
    header.border = JBUI.Borders.customLine(NamedColorUtil.getBoundsColor(), 0, 0, 1, 0)
    scroll2.addToTop(header)
    scroll2.addToCenter(scroll)
    splitter.firstComponent = scroll2

    val chart2 = ChartScrollPane(this, chart).apply {
      border = JBUI.Borders.empty()
    }
    splitter.secondComponent = chart2
    // Must run after both scroll panes exist. It gives the chart pane the tree pane's vertical
    // scroll bar.
    synchronize(scroll, chart2)

    // With a provider, an outer 70/30 splitter puts the expanded content to the right of the
    // tree/chart splitter, and a collapsed strip sits on the panel's right edge. toggleExpand
    // keeps only one of the two visible.
    if (eventContentController != null) {
      val outerSplitter = OnePixelSplitter(0.7f)
      outerSplitter.firstComponent = splitter
      outerSplitter.secondComponent = eventContentController.expandedContent
      addToCenter(outerSplitter)
      addToRight(eventContentController.collapsedContent)
    }
    else {
      addToCenter(splitter)
    }

    // Links the tree and the chart as focusable siblings for RenderingUtil, so each can be treated
    // as focused when the other holds focus.
    tree.putClientProperty(RenderingUtil.FOCUSABLE_SIBLING, chart)
    chart.putClientProperty(RenderingUtil.FOCUSABLE_SIBLING, tree)
    // Repaints the chart so the selected row's band moves. If a slider is fixed (a negative
    // fixedSliderTime means none), the newly selected node's interval at the slider x is found and
    // sent to the side panel. The content is still updated with a null interval when nothing lies
    // there.
    tree.addTreeSelectionListener {
      chart.repaint()
      val selectedNode = it?.path?.lastPathComponent as T?
      val currentTime = chart.fixedSliderTime
      val interval = if (selectedNode != null && currentTime >= 0) getAnyIntervalAt(selectedNode, chart.toScreenCoordinate(currentTime))?.second else null
      eventContentController?.updateContent(interval, currentTime - range.start, selectedNode)
    }
    tree.cellRenderer = MyTreeCellRendererAdapter()

    val listener = MyMouseListener()
    chart.cellRenderer = MyTimelineCellRendererAdapter(DefaultTimelineCellRenderer())
    chart.minimumSize = Dimension(0, 0)
    chart.addMouseListener(listener)
    chart.addMouseMotionListener(listener)
    chart.addMouseWheelListener(listener)
    chart.border = tree.border
    chart.isFocusable = true
    chart.addKeyListener(listener)
    chart.putClientProperty(Magnificator.CLIENT_PROPERTY_KEY, listener)
    (chart.header.chart.overlays as MutableList<ChartComponent>).add(object : ChartComponent() {
      override fun paintComponent(g: Graphics2D) {
        dragPoints?.let { (from, to) ->
          val visibleRect = chart.visibleRect
          val x = min(from.x, to.x) - visibleRect.x
          val w = max(from.x, to.x) - x - visibleRect.x
          paintSelectedArea(g, x, 0, w, chart.headerHeight)
        }
      }
    })

    // Derives the initial range from every interval in the model. For intervals [50,80] and
    // [10,60] the range becomes 10..80. If there are no intervals, minTime stays Long.MAX_VALUE
    // above maxTime, and the chart's range is left unchanged.
    var minTime = Long.MAX_VALUE
    var maxTime = 0L
    // guards against cycles in the model structure
    val cyclingDetector = HashSet<T>()

    // The children function returns nothing for a node already in the set, so a node reached twice
    // is not descended into again. Its intervals may be visited twice, which does not change a min
    // or max.
    for (node in JBTreeTraverser.from<T> {
      when {
        cyclingDetector.add(it) -> JBIterable.create { IntStream.range(0, model.getChildCount(it)).mapToObj { i -> model.getChild(it, i) }.iterator() }
        else -> JBIterable.empty()
      }
    }.withRoot(model.root)) {
      for (interval in model.getIntervals(node)) {
        if (minTime > interval.start) minTime = interval.start
        if (maxTime < interval.end) maxTime = interval.end
      }
    }
    if (minTime <= maxTime) {
      range = Range(minTime, maxTime)
    }

    // A single highlighter instance is registered on both components, so hovering either one
    // shares the same hover state.
    val hoverHighlighter = HoverHighlighter()
    addHoverHighlighter(tree, hoverHighlighter)
    addHoverHighlighter(chart, hoverHighlighter)

    // A click in the chart header is converted to chart x. With no selection, the first tree node
    // in traversal order that has an interval at x wins. With a selection, only the selected node
    // is checked. The node passed on is the interval's node, or else the selected node.
    chart.header.chart.component.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val x = SwingUtilities.convertPoint(chart.header.chart.component, e.point, chart).x
        val selectedNode = tree.selectionPath?.lastPathComponent as T?
        val intervalToShow = if (selectedNode == null)
          TreeUtil.treeTraverser(tree).asIterable().firstNotNullOfOrNull { getAnyIntervalAt(it as T, x) }
        else
          getAnyIntervalAt(selectedNode, x)
        fixSliderAndUpdateContent(x, intervalToShow?.first ?: selectedNode, intervalToShow?.second)
        ComponentUtil.getScrollPane(chart)?.repaint()
      }
    })

    // Speed search matches on stringConverter's text for the last node of each path.
    TreeSpeedSearch.installOn(tree, false) {
      stringConverter(it.lastPathComponent as T)
    }
  }

  /**
   * Returns the node's first interval whose screen span covers x exactly (margin 0), paired with
   * the node. Returns null when none covers x.
   */
  private fun getAnyIntervalAt(node: T, x: Int): Pair<T, TimelineModel.TimelineInterval<F>>? {
    val interval = model.getIntervals(node)
                       .firstOrNull { intervalMatches(it, x, 0) }
    return interval?.let { Pair(node, it) }
  }

  /**
   * A negative level count expands the whole tree. Otherwise the tree is expanded to the given
   * depth.
   */
  fun expand(levels: Int) {
    if (levels < 0) {
      TreeUtil.expandAll(tree)
    }
    else {
      TreeUtil.expand(tree, levels)
    }
  }

  /**
   * The panel is revalidated on being attached. The chart header's UI is refreshed only if the UI
   * scale changed since it was last saved.
   */
  override fun addNotify() {
    super.addNotify()
    revalidate()
    updateScaleHelper.saveScaleAndUpdateUIIfChanged(chart.header)
  }

  /**
   * Identifies this panel as the timeline tab to actions. The toolbar targets this panel, so its
   * actions see this data.
   */
  override fun uiDataSnapshot(sink: DataSink) {
    sink.set(SELECTED_TAB_COMPONENT_ID, CommonProfilerTabNameWithId.TIMELINE)
  }

  private inner class MyChart : TimelineComponent<T, F>(model, MyTreeIterable<T>()) {

    override fun getInsets(): Insets = tree.insets

    override var rowHeight: Int
      get() = tree.rowHeight
      set(value) {
        tree.rowHeight = value
      }

    /**
     * Paints the drag band in the chart's own coordinates, over the full visible height, on a copy
     * of the Graphics.
     */
    override fun paintComponent(g: Graphics) {
      super.paintComponent(g)
      val g2d = g.create() as Graphics2D
      dragPoints?.let { (from, to) ->
        val x = min(from.x, to.x)
        val w = max(from.x, to.x) - x
        paintSelectedArea(g2d, x, chart.visibleRect.y, w, chart.visibleRect.height)
      }
      // The copy of the Graphics passed to paintComponent is disposed here after painting.
      g2d.dispose()
    }
  }

  /**
   * Zoom in and zoom out multiply or divide by 1.2 around an anchor taken from the component
   * location, so 1.0 becomes 1.2 and then 1.44. Reset sets 1.0 directly with no anchor. The toggle
   * flips the persisted drag-to-zoom setting, and its state is updated on a background thread.
   */
  private fun createToolbar(): ActionToolbar {
    val group = DefaultActionGroup().apply {
      add(object : DumbAwareAction(profilerMessage("ui.flamechart.actions.zoomIn"), "", AllIcons.Graph.ZoomIn) {
        override fun actionPerformed(e: AnActionEvent) {
          ProfilerUsageTriggerCollector.logSnapshotInteraction(SnapshotActionFusDescriptor.TL_ZOOM_IN, e)
          AnchorViewScroller { it.location }.scroll(chart) {
            zoom *= 1.2
          }
        }
      })
      add(object : DumbAwareAction(profilerMessage("ui.flamechart.actions.zoomOut"), "", AllIcons.Graph.ZoomOut) {
        override fun actionPerformed(e: AnActionEvent) {
          ProfilerUsageTriggerCollector.logSnapshotInteraction(SnapshotActionFusDescriptor.TL_ZOOM_OUT, e)
          AnchorViewScroller { it.location }.scroll(chart) {
            zoom /= 1.2
          }
        }
      })
      add(object : DumbAwareAction(profilerMessage("ui.flamechart.actions.resetZoom"), "", AllIcons.Graph.ActualZoom) {
        override fun actionPerformed(e: AnActionEvent) {
          ProfilerUsageTriggerCollector.logSnapshotInteraction(SnapshotActionFusDescriptor.TL_ZOOM_RESET, e)
          zoom = 1.0
        }
      })
      add(object : DumbAwareToggleAction(profilerMessage("checkbox.timeline.dragToZoomIn"), "", AllIcons.Graph.SnapToGrid) {
        override fun isSelected(e: AnActionEvent): Boolean = dragToChangeZoom

        override fun setSelected(e: AnActionEvent, state: Boolean) {
          ProfilerUsageTriggerCollector.logSnapshotInteraction(SnapshotActionFusDescriptor.TL_ZOOM_BY_SELECTION, e, state)
          dragToChangeZoom = state
        }

        override fun getActionUpdateThread(): ActionUpdateThread {
          return ActionUpdateThread.BGT
        }
      })
    }
    val toolbar = ActionManager.getInstance().createActionToolbar("TimelineChart", group, true)
    toolbar.setTargetComponent(this)
    return toolbar
  }

  /**
   * The header height is recomputed on every layout but written only when it changed, to avoid
   * redundant writes through the delegated property.
   */
  override fun doLayout() {
    super.doLayout()
    val h = getExpectedHeight()
    if (headerHeight != h) headerHeight = h
  }

  /**
   * The row is looked up by y alone. getClosestPathForLocation returns the nearest row even past
   * the last one, so the bounds check rejects a y outside that row. Intervals are then filtered by
   * x, widened by margin pixels on each side.
   */
  fun getIntervalsAt(x: Int, y: Int, margin: Int = 0): List<TimelineModel.TimelineInterval<F>> {
    val closestPathForLocation = tree.getClosestPathForLocation(0, y)
    if (closestPathForLocation == null) {
      return emptyList()
    }
    val bounds = tree.getPathBounds(closestPathForLocation)
    if (bounds != null && (bounds.y > y || bounds.y + bounds.height < y)) {
      return emptyList()
    }
    val treeNode = closestPathForLocation.lastPathComponent ?: return emptyList()
    return model.getIntervals(treeNode as T).filter { interval -> intervalMatches(interval, x, margin) }
  }

  /**
   * This is an overlap test in screen pixels. For a span from 100 to 120, x=125 and margin=5 give
   * 100<=130 and 120<=120, so it matches. The same x with margin 0 does not match.
   */
  private fun intervalMatches(interval: TimelineModel.TimelineInterval<F>, x: Int, margin: Int): Boolean {
    return chart.toScreenCoordinate(interval.start) <= x + margin && x - margin <= chart.toScreenCoordinate(interval.end)
  }

  /**
   * Yields only the nodes of the rows currently visible in the tree, so the chart paints just
   * those rows. The visible rect's top is shifted by the tree's top inset before the rows are
   * looked up. A -1 row, as in an empty tree, gives an empty iterator.
   */
  internal inner class MyTreeIterable<T> : Iterable<T> {

    override fun iterator(): Iterator<T> {
      @Suppress("UNCHECKED_CAST")
      return tree.visibleRect.also { it.y += tree.insets.top }.let {
        val firstVisibleRow = tree.getClosestRowForLocation(it.x, it.y)
        val lastVisibleRow = tree.getClosestRowForLocation(it.x, it.y + it.height)
        if (firstVisibleRow >= 0 && lastVisibleRow >= 0) {
          VisibleRowNodesIterator(firstVisibleRow, lastVisibleRow, this@TimelinePanel) as Iterator<T>
        }
        else {
          Collections.emptyIterator()
        }
      }
    }
  }

  /**
   * The header is one toolbar high, or three when the dataset is visible, plus 1 pixel for the
   * header's bottom border line. With a 30-pixel toolbar this is 31 or 91.
   */
  private fun getExpectedHeight(): Int {
    val header = chart.header
    return (if (header.isDatasetVisible) 3 else 1) * toolbar.component.height + 1
  }

  /**
   * A zero-length interval pins the slider exactly at its instant, and any other click uses the
   * time under x. The side panel gets time relative to range.start. For example, with a range
   * start of 1000 and a slider at 1500 it receives 500.
   */
  private fun fixSliderAndUpdateContent(x: Int, node: T?, interval: TimelineModel.TimelineInterval<F>?) {
    val time = if (interval != null && interval.start == interval.end)
      (interval.start + interval.end) / 2
    else chart.toWorldCoordinate(x)
    chart.fixedSliderTime = time
    eventContentController?.updateContent(interval, time - range.start, node)
  }

  /**
   * Uses the tree's selection background at half alpha. It is the focused variant when either the
   * tree or the chart has focus.
   */
  private fun paintSelectedArea(g: Graphics2D, x: Int, y: Int, width: Int, height: Int) {
    g.color = ColorUtil.withAlpha(UIUtil.getTreeBackground(true, tree.hasFocus() || chart.hasFocus()), 0.5)
    g.fillRect(x, y, width, height)
  }

  /**
   * Both panes always show a horizontal bar, so both viewports lose the same height to it and
   * their rows stay aligned. The second pane then scrolls with the first pane's vertical bar.
   */
  private fun synchronize(scroll: JScrollPane, that: JScrollPane) {
    scroll.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS
    that.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS
    that.verticalScrollBar = scroll.verticalScrollBar
  }

  /**
   * Uses the theme's tree row height, or 20 scaled pixels when the theme gives a value below 1.
   */
  internal inner class MyTree : Tree(MyTreeModelAdapter(model)), PlainSelectionTree {

    init {
      val height = UIManager.getInt(JBUI.CurrentTheme.Tree.rowHeightKey())
      rowHeight = if (height < 1) JBUIScale.scale(20) else height
      background = BACKGROUND
    }

    /**
     * When expanding or collapsing changes the tree's height, the chart's preferred and actual
     * height are matched to it so rows keep lining up. This happens only once the chart sits
     * inside a scroll pane.
     */
    override fun treeDidChange() {
      ComponentUtil.getScrollPane(chart)?.apply {
        this@TimelinePanel.chart.apply {
          preferredSize = Dimension(preferredSize.width, this@MyTree.preferredSize.height)
          bounds = Rectangle(bounds.x, bounds.y, preferredSize.width, preferredSize.height)
          revalidate()
          repaint()
        }
      }
      super.treeDidChange()
    }

    var isRootHandlesVisible: Boolean
      get() = showsRootHandles
      set(value) {
        showsRootHandles = value
      }

    /**
     * Every tree repaint is widened to the whole panel width, so the chart row beside the
     * repainted tree row is repainted too, for example on hover or selection.
     */
    override fun repaint(tm: Long, x: Int, y: Int, width: Int, height: Int) {
      this@TimelinePanel.repaint(tm, 0, y, this@TimelinePanel.width, height)
    }
  }

  /**
   * Node rendering is delegated to timelineRenderer, and the colors are overridden to follow the
   * tree's selection state. Any exception yields a fixed label, so one bad node does not stop the
   * tree from painting.
   */
  private inner class MyTreeCellRendererAdapter : TreeCellRenderer {

    private val renderException = JBLabel("Render exception")

    override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
      try {
        return timelineRenderer
          .getNodeRendererComponent(this@TimelinePanel, value as T, selected, hasFocus).apply {
            foreground = RenderingUtil.getForeground(tree, selected)
            background = RenderingUtil.getBackground(tree, selected)
          }
      }
      catch (e: Exception) {
        return renderException
      }
    }
  }

  /**
   * Selection and hover state are taken from the tree's rows, so the chart highlights the same
   * rows as the tree. Painting, node components and tooltips go to the wrapped renderer.
   */
  private inner class MyTimelineCellRendererAdapter(val delegate: TimelineCellRenderer<T, F>) : TimelineCellRenderer<T, F> {
    override fun isSelected(row: Int) = tree.isRowSelected(row)

    override fun getSelectionBackground(): Color = UIUtil.getTreeBackground(true, tree.hasFocus() || chart.hasFocus())

    override fun isHovered(row: Int) = row == TreeHoverListener.getHoveredRow(tree)

    /**
     * Falls back to the timeline's own hover color when the tree supplies none.
     */
    override fun getHoverBackground(): Color = RenderingUtil.getHoverBackground(tree) ?: TimelineColors.Timeline.hoverEventsBackground

    override fun getNodeRendererComponent(panel: TimelinePanel<T, *>, value: T, isSelected: Boolean, hasFocus: Boolean): Component {
      return delegate.getNodeRendererComponent(panel, value, isSelected, hasFocus)
    }

    override fun paint(panel: TimelineComponent<*, F>, g: Graphics2D, node: TimelineModel.TimelineInterval<F>) {
      delegate.paint(panel, g, node)
    }

    @NlsSafe
    override fun getTooltipText(node: TimelineModel.TimelineInterval<F>): String {
      return delegate.getTooltipText(node)
    }
  }

  /**
   * Both points start at the press location. from stays fixed while to follows the drag, and the
   * component operators let painters destructure the pair.
   */
  private class DragPoints(startPont: Point) {
    val from = Point().apply {
      x = startPont.x
      y = startPont.y
    }
    val to = Point().apply {
      x = startPont.x
      y = startPont.y
    }

    operator fun component1() = from

    operator fun component2() = to
  }

  /**
   * The tooltip appears after 500 ms and is never dismissed by timeout, only by an explicit hide.
   */
  private inner class MyTooltip(point: Point, tipComponent: JComponent) : IdeTooltip(chart, point, tipComponent) {

    override fun getShowDelay(): Int = 500

    override fun getDismissDelay(): Int = Int.MAX_VALUE
  }

  private inner class MyMouseListener : ScrollableMouseAdapter(), KeyListener {
    private val popupComponent = JBLabel()
    var lastTooltipShown: MyTooltip? = null

    /**
     * A left-button press with the zoom key held, or with drag-to-zoom enabled, starts a
     * selection. Any other press falls through to the base scrolling behaviour.
     */
    override fun mousePressed(event: MouseEvent) {
      chart.requestFocus(true)
      if (event.button == MouseEvent.BUTTON1 && (event.isZoomKeyDown() || dragToChangeZoom)) {
        dragPoints = DragPoints(event.point)
      }
      else super.mousePressed(event)
    }

    /**
     * The drag end is clamped to the visible area. With visibleRect.x=200 and width 400, an event
     * x of 650 becomes 600.
     */
    override fun mouseDragged(event: MouseEvent) {
      if (dragPoints != null) {
        val visibleRect = chart.visibleRect
        dragPoints?.apply { this.to.setLocation(min(max(event.x, visibleRect.x), visibleRect.x + visibleRect.width), to.y) }
        dragPoints?.apply { this.to.y = event.y }
        repaint()
      }
      else super.mouseDragged(event)
    }

    /**
     * The selection is cleared on every release. A drag under 10 px only repaints. Otherwise the
     * selected span is scaled to fill the view. With 500 visible, a chart width of 1000 and a 100
     * px drag, targetZoom=10, so the chart grows to 5000 and those 100 px become the 500 visible.
     * The left edge's time is then scrolled back into view. super runs only when no drag was
     * active.
     */
    override fun mouseReleased(event: MouseEvent) {
      dragPoints?.let {
        dragPoints = null
        val visibleRect = chart.visibleRect
        val currentWidth = chart.width
        val dragWidth = abs(it.from.x - it.to.x)
        if (dragWidth < 10) {
          repaint()
          return
        }
        val targetZoom = currentWidth.toDouble() / dragWidth
        val time = chart.toWorldCoordinate(min(it.from.x, it.to.x))
        zoom = targetZoom
        visibleRect.apply { x = chart.toScreenCoordinate(time) }
        chart.scrollRectToVisible(visibleRect)
      }
      ?: super.mouseReleased(event)
    }

    /**
     * The node comes from the nearest row even when no interval is hit. Intervals within the
     * slider pin radius are candidates, and the nearest one is chosen.
     */
    override fun mouseClicked(e: MouseEvent) {
      val path = tree.getClosestPathForLocation(0, e.y)
      val intervalToShow = getIntervalsAt(e.x, e.y, chart.pinSliderRadiusPx).findNearestInterval(e)
      fixSliderAndUpdateContent(e.x, path?.lastPathComponent as T?, intervalToShow)
    }

    private fun convertMouseEvent(e: MouseEvent, withId: Int = e.id): MouseEvent {
      val p = e.point
      SwingUtilities.convertPoint(e.component, p, tree)
      return MouseEvent(tree, withId, e.`when`, e.modifiers, p.x, p.y, e.xOnScreen, e.yOnScreen, e.clickCount, e.isPopupTrigger, e.button)
    }

    /**
     * Scales the zoom around the gesture point and returns the point moved by the same factor
     * horizontally. Scale 1.5 at (100,40) gives (150,40).
     */
    override fun magnify(scale: Double, at: Point): Point {
      AnchorViewScroller { at }.scroll(chart) {
        zoom *= scale
      }
      return Point((at.x * scale).roundToInt(), at.y)
    }

    /**
     * Escape cancels an active drag selection and consumes the key so that it does nothing else.
     */
    override fun keyTyped(e: KeyEvent) {
      if (dragPoints != null && e.keyChar.code == KeyEvent.VK_ESCAPE) {
        clearDragSelection()
        e.consume()
      }
    }

    override fun keyPressed(e: KeyEvent) {
    }

    /**
     * Releasing Ctrl clears any drag selection, whether or not one is active.
     */
    override fun keyReleased(e: KeyEvent) {
      if (e.keyCode == KeyEvent.VK_CONTROL) {
        clearDragSelection()
      }
    }

    private fun clearDragSelection() {
      dragPoints = null
      repaint()
    }

    /**
     * Hit testing here uses margin 0. A new tooltip is built on each move over an interval, and
     * the last one is hidden once the cursor leaves all intervals.
     */
    override fun mouseMoved(e: MouseEvent) {
      val list = getIntervalsAt(e.x, e.y)
      val element = list.findNearestInterval(e)
      if (element != null) {
        popupComponent.text = this@TimelinePanel.timelineRenderer.getTooltipText(element)
        lastTooltipShown = MyTooltip(e.point, popupComponent)
        IdeTooltipManager.getInstance().show(lastTooltipShown!!, false, false)
      }
      else {
        IdeTooltipManager.getInstance().hide(lastTooltipShown)
        lastTooltipShown = null
      }
    }

    override fun mouseExited(e: MouseEvent) {
      lastTooltipShown?.let {
        IdeTooltipManager.getInstance().hide(it)
      }
      lastTooltipShown = null
    }

    /**
     * With several hits, picks the interval whose midpoint in time is nearest the mouse time, and
     * breaks ties by the shorter duration. At mouse 100, [80,120] and [90,110] both have midpoint
     * 100, so [90,110] wins. With zero or one hit, returns the first hit or null.
     */
    private fun List<TimelineModel.TimelineInterval<F>>.findNearestInterval(e: MouseEvent): TimelineModel.TimelineInterval<F>? =
      when {
        size > 1 -> {
          val mouse = chart.toWorldCoordinate(e.x)
          val comparator =
            compareBy<TimelineModel.TimelineInterval<F>> {
              abs((it.start + it.end) / 2 - mouse)
            }
            .thenBy { abs(it.end - it.start) }
          minWithOrNull(comparator)
        }
        else -> firstOrNull()
      }
  }

  /**
   * Exposes the TimelineModel as a Swing tree model by casting each node to T and forwarding the
   * call.
   */
  private class MyTreeModelAdapter<T : Any>(private val model: TimelineModel<T, *>) : AbstractTreeModel() {
    override fun getRoot(): Any? = model.root

    override fun isLeaf(node: Any): Boolean = model.isLeaf(node as T)

    override fun getChildCount(parent: Any): Int = model.getChildCount(parent as T)

    override fun getIndexOfChild(parent: Any, child: Any): Int = model.getIndexOfChild(parent as T, child as T)

    override fun getChild(parent: Any?, index: Int): T = model.getChild(parent as T, index)
  }

  /**
   * The provider's content is created once and reused for every update. The expanded panel starts
   * hidden, and the collapsed strip reuses the expanded panel's header together with the expand
   * button.
   */
  internal inner class MyEventContentController<T : Any, F, C>(private val uiContentProvider: TimelineEventUIContentProvider<T, F, C>, private val project: Project?) {
    private val content = uiContentProvider.createUIContent()
    private val expandButton: JComponent
    val collapsedContent: JComponent
    val expandedContent: JComponent
    private val headerLabel: JBLabel

    init {
      expandButton = ExpandEventContentButton(uiContentProvider.expandableButtonText, AllIcons.General.ChevronLeft).apply {
        border = SideBorder(JBColor.border(), 1)
      }
      // The label lets the toolbar target the expanded panel rather than the inner header.
      expandedContent = BorderLayoutPanel().apply expanded@{
        isVisible = false
        addToCenter(uiContentProvider.getPanel(content))
        headerLabel = JBLabel(uiContentProvider.expandableButtonText, UIUtil.ComponentStyle.SMALL).apply {
          border = JBUI.Borders.emptyLeft(JBUI.scale(10))
        }
        val header = BorderLayoutPanel().apply {
          addToCenter(headerLabel)
          val toolbar = ActionManager.getInstance().createActionToolbar("TimelineEventContentPanel", DefaultActionGroup(MyCollapseAction()), true)
          toolbar.targetComponent = this@expanded
          toolbar.setLayoutStrategy(ToolbarLayoutStrategy.NOWRAP_STRATEGY)
          addToRight(toolbar.component)
          border = SideBorder(JBColor.border(), 8)
          // Keeps the header at least as wide as its toolbar, so the collapse button stays in
          // reach when the splitter narrows.
          minimumSize = Dimension(toolbar.component.preferredSize.width, minimumSize.height)
        }

        addToTop(header)
        collapsedContent = CollapsedSidePanel(header, expandButton)
      }
      expandButton.addMouseListener(ExpandOnClick(this))
    }

    /**
     * Each update also expands the panel. Header text is built from the node, the interval and the
     * relative time. A null event passes null content to the provider.
     */
    fun updateContent(event: TimelineModel.TimelineInterval<F>?, timePassedSinceStartMs: Long, treeComponent: T?) {
      ProfilerUsageTriggerCollector.logSnapshotInteraction(project, SnapshotActionFusDescriptor.TL_GET_CONTENTS, CommonProfilerTabNameWithId.TIMELINE)
      toggleExpand(true)
      headerLabel.text = uiContentProvider.getHeaderText(treeComponent, event, timePassedSinceStartMs)
      event?.content.let {
        uiContentProvider.updateComponent(it, content)
      }
    }

    /**
     * Exactly one of the two panels is visible after each call, and the change is logged with the
     * expand flag.
     */
    internal fun toggleExpand(expand: Boolean) {
      ProfilerUsageTriggerCollector.logSnapshotInteraction(project, SnapshotActionFusDescriptor.TL_OPEN_CONTENTS_PANEL, CommonProfilerTabNameWithId.TIMELINE, expand)
      collapsedContent.isVisible = !expand
      expandedContent.isVisible = expand
    }

    /**
     * Collapses the side panel and returns focus to the chart. Its text and icon come from the
     * provider and are set once on the template presentation.
     */
    private inner class MyCollapseAction : DumbAwareAction(), RightAlignedToolbarAction {
      override fun actionPerformed(e: AnActionEvent) {
        toggleExpand(false)
        this@TimelinePanel.chart.requestFocus()
      }

      init {
        templatePresentation.text = uiContentProvider.collapseButtonTooltipText
        templatePresentation.icon = AllIcons.General.ChevronRight
      }
    }
  }
}
