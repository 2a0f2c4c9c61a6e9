/*
 * Handles mouse input and toolbar actions for a flame graph panel. FlameGraphMouseListener turns
 * clicks into selection, zoom or source navigation, drags into viewport scrolling, moves into
 * tooltips, and Ctrl with the wheel into zooming around the pointer. The zoom buttons go through
 * zoomAroundCenter, which anchors the middle of the visible strip so that changeZoom keeps it in
 * place. The capture group paints the whole panel into an image for the clipboard. The search
 * toolbar walks the frames bottom row first, left to right, and sets searchResultNode, which the
 * renderer outlines.
 */
package com.intellij.profiler.ui.flamegraph

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.navigateToSourceWithSingleClick
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor
import com.intellij.profiler.ui.callusage.CallUsagePopup
import com.intellij.profiler.ui.flamegraph.internal.ToggleNavigateSingleClickAction
import com.intellij.profiler.ui.isZoomKeyDown
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage
import javax.swing.JComponent
import javax.swing.JViewport

/** Where a menu for [node] opens: under the middle of its frame. */
fun <T : Any> getContextMenuPointData(panel: FlameGraphPanel<T>, content: T): Point? {
  // Matches by content equality. Returns null when no frame holds that content.
  val node = panel.nodes.find { it.content == content } ?: return null
  val bounds = panel.nodeBounds(node)
  // For example, bounds at x 100, width 50, y 40 and height 20 give the point (125, 60).
  return Point(bounds.centerX.toInt(), bounds.maxY.toInt())
}

/** The tooltip of a frame: what the renderer makes of it. */
class DefaultFlameGraphTooltip<T : Any>(panel: FlameGraphPanel<T>, private val renderer: FlameGraphRenderer<T>) : FlameGraphTooltip<T>(panel) {
  override fun createComponent(content: T): JComponent? = renderer.getTooltipComponent(panel.model, content)
}

/**
 * The mouse on a flame graph: a click picks a frame (and opens its source when asked to), a double click zooms to it,
 * the popup trigger opens [popup], a move shows the tooltip, Ctrl with the wheel zooms.
 */
class FlameGraphMouseListener<T : Any>(private val panel: FlameGraphPanel<T>, private val project: Project, private val popup: CallUsagePopup)
  : MouseAdapter() {
  /**
   * The screen point of the last drag step. Screen coordinates keep the delta steady while the
   * panel scrolls under the pointer.
   */
  private var dragStart: Point? = null

  init {
    // init adds the listener only for motion and wheel events.
    panel.addMouseMotionListener(this)
    panel.addMouseWheelListener(this)
  }

  override fun mousePressed(e: MouseEvent) {
    panel.requestFocusInWindow()
    // The popup trigger is checked on both press and release because platforms differ on which
    // event carries it.
    if (e.isPopupTrigger) showPopup(e) else dragStart = e.locationOnScreen
  }

  override fun mouseReleased(e: MouseEvent) {
    dragStart = null
    if (e.isPopupTrigger) showPopup(e)
  }

  private fun showPopup(e: MouseEvent) {
    // A right click on a frame selects it first, so the popup acts on that frame. A click on empty
    // space keeps the current selection.
    panel.nodeAt(e.point)?.let { panel.selectedNode = it }
    panel.componentId?.let { ProfilerUsageTriggerCollector.logSnapshotInteraction(project, SnapshotActionFusDescriptor.PROFILER_CONTEXT_MENU, it) }
    popup.show(panel, e.x, e.y)
  }

  override fun mouseClicked(e: MouseEvent) {
    if (e.button != MouseEvent.BUTTON1) return
    val node = panel.nodeAt(e.point)
    // A double click on empty space falls through and clears the selection.
    if (e.clickCount >= 2 && node != null) {
      panel.componentId?.let { ProfilerUsageTriggerCollector.logSnapshotInteraction(project, SnapshotActionFusDescriptor.FG_FOCUS_ON_NODE, it) }
      panel.zoomTo(node)
      return
    }
    // A single click on empty space sets the selection to null.
    panel.selectedNode = node
    // Only call-tree content whose call is a BaseCallStackElement can navigate to source.
    val call = ((node?.content as? CallTreeNode<*>)?.data?.call as? BaseCallStackElement) ?: return
    if (ToggleNavigateSingleClickAction.isEnabled()) navigateToSourceWithSingleClick(project, call, panel, e)
  }

  override fun mouseDragged(e: MouseEvent) {
    val start = dragStart ?: return
    val viewport = panel.parent as? JViewport ?: return
    val now = e.locationOnScreen
    val position = viewport.viewPosition
    // Moves the view against the pointer. Dragging 10 pixels to the right shifts the view position
    // 10 pixels to the left, so the content follows the pointer.
    position.translate(start.x - now.x, start.y - now.y)
    // Clamps the position to the scrollable range. With a panel width of 1000 and an extent of
    // 400, x stays within 0 to 600.
    position.x = position.x.coerceIn(0, maxOf(0, panel.width - viewport.extentSize.width))
    position.y = position.y.coerceIn(0, maxOf(0, panel.height - viewport.extentSize.height))
    viewport.viewPosition = position
    // Updating the start point makes each event apply only the movement since the previous one.
    dragStart = now
  }

  override fun mouseMoved(e: MouseEvent) {
    val node = panel.nodeAt(e.point)
    if (node == null) panel.tooltip?.hide() else panel.tooltip?.show(Point(e.point), node)
  }

  override fun mouseExited(e: MouseEvent) {
    panel.tooltip?.hide()
  }

  override fun mouseWheelMoved(e: MouseWheelEvent) {
    if (!e.isZoomKeyDown()) {
      // Without the zoom key, the wheel event is converted to the parent's coordinates and
      // forwarded, so the scroll pane scrolls as usual.
      panel.parent?.dispatchEvent(javax.swing.SwingUtilities.convertMouseEvent(panel, e, panel.parent))
      return
    }
    // One notch up (rotation -1) gives a factor of 1.2; one notch down gives 1/1.2, about 0.83.
    // Anchoring at the pointer keeps the point under the cursor in place.
    val factor = Math.pow(1.2, -e.preciseWheelRotation)
    panel.changeZoom(AnchorViewScroller { e.point }) { it * factor }
  }
}

/**
 * AnchorViewScroller uses only the x of the anchor, so y is 0. With a view position of 300 and an
 * extent of 400, the anchor is x = 500. Without a viewport, the anchor is the middle of the panel.
 */
private fun FlameGraphPanel<*>.zoomAroundCenter(factor: Double) {
  val viewport = parent as? JViewport
  val center = viewport?.let { Point(it.viewPosition.x + it.extentSize.width / 2, 0) } ?: Point(width / 2, 0)
  changeZoom(AnchorViewScroller { center }) { it * factor }
}

class ZoomInAction(private val panel: FlameGraphPanel<*>) : DumbAwareAction(profilerMessage("ui.flamechart.actions.zoom.in"), null, AllIcons.Graph.ZoomIn) {
  override fun actionPerformed(e: AnActionEvent) {
    ProfilerUsageTriggerCollector.logSnapshotInteraction(SnapshotActionFusDescriptor.FG_ZOOM_IN, e)
    // Each step multiplies zoom by 1.5, and the panel's setter clamps the result to the range 1 to
    // MAX_ZOOM.
    panel.zoomAroundCenter(1.5)
  }
}

class ZoomOutAction(private val panel: FlameGraphPanel<*>) : DumbAwareAction(profilerMessage("ui.flamechart.actions.zoom.out"), null, AllIcons.Graph.ZoomOut) {
  override fun update(e: AnActionEvent) {
    // Disabled at zoom 1.0, since the setter never goes below 1.
    e.presentation.isEnabled = panel.zoom > 1.0
  }

  override fun actionPerformed(e: AnActionEvent) {
    ProfilerUsageTriggerCollector.logSnapshotInteraction(SnapshotActionFusDescriptor.FG_ZOOM_OUT, e)
    panel.zoomAroundCenter(1 / 1.5)
  }

  /**
   * update reads panel state, so it runs on the EDT.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

class ResetZoomAction(private val panel: FlameGraphPanel<*>) : DumbAwareAction(profilerMessage("ui.flamechart.actions.zoom.reset"), null, AllIcons.Graph.ActualZoom) {
  override fun actionPerformed(e: AnActionEvent) {
    ProfilerUsageTriggerCollector.logSnapshotInteraction(SnapshotActionFusDescriptor.FG_ZOOM_RESET, e)
    // The setter revalidates and repaints; the viewport position is left as it is.
    panel.zoom = 1.0
  }
}

/** Opens the search bar of the flame graph. */
class ShowSearchToolbar(private val panel: FlameGraphPanel<*>) : DumbAwareAction(profilerMessage("ui.search.actions.show"), null, AllIcons.Actions.Find) {
  override fun actionPerformed(e: AnActionEvent) {
    ProfilerUsageTriggerCollector.logSnapshotInteraction(SnapshotActionFusDescriptor.FG_SEARCH_TOOLBAR, e)
    // The toolbar installs itself as the scroll pane's column header.
    panel.searchToolbar.showToolbar()
  }
}

/** Takes a picture of the flame graph: to the clipboard. */
class CaptureImageActionGroup(private val panel: FlameGraphPanel<*>) : DefaultActionGroup(profilerMessage("ui.flamechart.actions.capture.image"), true) {
  init {
    templatePresentation.icon = AllIcons.Actions.MenuOpen
    add(object : DumbAwareAction(profilerMessage("ui.flamechart.actions.copy.image")) {
      override fun actionPerformed(e: AnActionEvent) {
        ProfilerUsageTriggerCollector.logSnapshotInteraction(SnapshotActionFusDescriptor.FG_COPY_IMAGE, e)
        // Each call takes a fresh picture of the panel as it is at that moment.
        CopyPasteManager.getInstance().setContents(ImageTransferable(capture(panel)))
      }
    })
  }

  private class ImageTransferable(private val image: BufferedImage) : Transferable {
    override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)
    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.imageFlavor
    override fun getTransferData(flavor: DataFlavor): Any = image
  }

  companion object {
    /** The whole graph, not only its part in view. */
    fun capture(panel: FlameGraphPanel<*>): BufferedImage =
      BufferedImage(maxOf(1, panel.width), maxOf(1, panel.height), BufferedImage.TYPE_INT_RGB).also { image ->
        val g = image.createGraphics()
        panel.paint(g)
        // Releases the graphics context created for the image.
        g.dispose()
      }
  }
}

/** Searches the frames of a flame graph by their call's name and shows the one found. */
internal class FlameGraphSearchToolbar<T : Any>(project: Project, private val panel: FlameGraphPanel<T>)
  : SearchToolbar<FlameGraphNode<T>>(project, panel) {
  private var shown: List<FlameGraphNode<T>> = emptyList()

  /**
   * Every access builds a new buffer from the current nodes, sorted by depth and then by start.
   */
  override val elementsBuffer: CyclicBuffer<FlameGraphNode<T>>
    get() = object : CyclicBuffer<FlameGraphNode<T>>() {
      private val elements = panel.nodes.toList().sortedWith(compareBy({ it.depth }, { it.start })).also { shown = it }
      override val size: Int get() = elements.size
      override fun getNext(index: Int): FlameGraphNode<T> = elements[index]
      override fun getPrev(index: Int): FlameGraphNode<T> = elements[index]
    }

  /**
   * Content that is not a call-tree node falls back to its toString.
   */
  override fun getElementText(element: FlameGraphNode<T>): String? =
    (element.content as? CallTreeNode<*>)?.let { getElementText(it as CallTreeNode<out BaseCallStackElement>) } ?: element.content.toString()

  override fun selectElement(element: FlameGraphNode<T>?, selectedText: String?) {
    // Runs later on the event thread. scrollTo may also zoom in if the found frame is too narrow
    // to see.
    javax.swing.SwingUtilities.invokeLater {
      panel.searchResultNode = element
      element?.let { panel.scrollTo(it) }
    }
  }

  override fun showToolbar() {
    // As the column header, the bar stays above the graph while the graph scrolls. Revalidating
    // lets the layout make room for it.
    val scrollPane = com.intellij.ui.ComponentUtil.getScrollPane(panel)
    scrollPane?.setColumnHeaderView(this)
    scrollPane?.revalidate()
    super.showToolbar()
  }

  override fun hideToolbar() {
    val scrollPane = com.intellij.ui.ComponentUtil.getScrollPane(panel)
    scrollPane?.setColumnHeaderView(null)
    scrollPane?.revalidate()
    // Clearing the search result removes the search outline from the frame.
    panel.searchResultNode = null
    super.hideToolbar()
  }
}

