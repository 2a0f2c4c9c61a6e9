/*
 * Draws one row per value with the model's intervals laid along a time axis, under a header chart
 * that shows a time grid and optional datasets. Time maps linearly to pixels through `range` and
 * the component width. Once the component sits in a scroll pane, a viewport listener keeps the
 * header chart's x range and margins in line with the visible rows. A hover listener moves the
 * moving slider across the rows and the header, and painting snaps it to a nearby interval edge of
 * the hovered row. Each slider is drawn twice: by paintComponent in the rows, and by the overlay
 * in the header, which adds dataset values and an hh:mm:ss label.
 */
package com.intellij.profiler.ui.timeline

import com.intellij.ide.nls.NlsMessages
import com.intellij.ui.ComponentUtil
import com.intellij.ui.charts.ChartComponent
import com.intellij.ui.charts.Coordinates
import com.intellij.ui.charts.LineChart
import com.intellij.ui.charts.MinMax
import com.intellij.ui.charts.Overlay
import com.intellij.ui.charts.XYLineChart
import com.intellij.ui.charts.XYLineDataset
import com.intellij.ui.charts.findScale
import com.intellij.ui.charts.grid
import com.intellij.ui.charts.lineChart
import com.intellij.ui.charts.ranges
import com.intellij.ui.charts.xPainter
import com.intellij.ui.hover.HoverListener
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.NamedColorUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.font.FontRenderContext
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.JViewport
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.border.Border
import javax.swing.event.ChangeEvent
import javax.swing.event.ChangeListener
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.properties.Delegates

open class TimelineComponent<T, F>(val model: TimelineModel<T, F>,
                                         val values: Iterable<T>)
  : JComponent() {

  companion object {
    @JvmStatic
    val DEFAULT_RANGE = Range(0, 3600 * 1_000)
  }

  /**
   * SliderOverlay picks its labeled datasets from the chart datasets present at this point.
   */
  val header = Header().apply {
    border = JBUI.Borders.customLine(NamedColorUtil.getBoundsColor(), 0, 0, 1, 0)
    preferredSize = Dimension(width, JBUI.getInt("TableHeader.height", 25))
    (chart.overlays as MutableList<ChartComponent>).add(SliderOverlay(chart.datasets))
  }

  var cellRenderer: TimelineCellRenderer<T, F> = DefaultTimelineCellRenderer()

  /**
   * The scale argument is ignored; labels show the distance from range.start as a duration.
   */
  var timeFormatter: TimelineConverter = TimelineConverter { _, value -> NlsMessages.formatDuration(value - range.start) }

  /**
   * The change handler does nothing, so assigning a range does not by itself repaint or resync the
   * header.
   */
  var range by Delegates.observable(DEFAULT_RANGE) { _, _, _ -> }

  open var rowHeight = 20

  /**
   * MyViewportListener reads this each time it resets the header's preferred size.
   */
  var headerHeight by Delegates.observable(header.preferredSize.height) { _, _, _ -> }

  val pinSliderRadiusPx = 20

  /**
   * While the moving slider is null, the hover listener and the snapping in paintComponent do
   * nothing.
   */
  internal var myMovingSlider: TimelineSlider.Moving? = null
  internal var myFixedSlider: TimelineSlider.Fixed? = null

  var slidersEnabled by Delegates.observable(false) { _, _, _ -> }

  data class Range(val start: Long, val stop: Long) {
    constructor(duration: Long) : this(0L, duration)

    val duration: Long
      get() = stop - start
  }

  /**
   * Sets the chart's x range to the world times at the viewport edges and turns rounding leftovers
   * into margins. Example: range 0..3,600,000 and width 3600 give 1000 units per pixel; viewport
   * x=100, width 500 gives xMin 100,000 and xMax 600,001; start=100 makes margins.left 0, and
   * end=round(600.001)=600 makes margins.right equal the parent width minus 500.
   */
  private class MyViewportListener : ChangeListener {
    override fun stateChanged(e: ChangeEvent) {
      val port = e.source as JViewport
      val line = port.view as TimelineComponent<*, *>
      val x = port.viewPosition.x
      val width = port.width
      val ranges = line.header.chart.ranges
      ranges.xMin = line.toWorldCoordinate(x)
      ranges.xMax = line.toWorldCoordinate(x + width) + 1
      val margins = line.header.chart.margins
      val start = line.toScreenCoordinate(ranges.xMin.toLong())
      val end = line.toScreenCoordinate(ranges.xMax.toLong())
      val rect: Rectangle = port.viewRect
      margins.left = start - rect.x
      margins.right = rect.x + port.parent.width - end
      line.header.preferredSize = Dimension(width, line.headerHeight)
      line.header.repaint()
    }
  }

  fun toWorldCoordinate(x: Int): Long {
    val (start, stop) = range
    // With zero width the result is 0, not range.start. Example: width 1000, range 0..3,600,000,
    // x=250 gives 900,000.
    return if (width == 0) 0 else (x * 1.0 / width * (stop - start)).roundToLong() + start
  }

  fun toScreenCoordinate(x: Long): Int {
    val (start, stop) = range
    // A zero-length range maps everything to 0; times outside the range give pixels outside
    // 0..width.
    return if (stop == start) 0 else (((x - start) * 1.0) / (stop - start) * width).roundToInt()
  }

  init {
    // Added to both this component and the header chart, so positions are converted into this
    // component's space and made relative to the visible left edge; exiting sets -1.
    val listener = object : HoverListener() {
      override fun mouseEntered(component: Component, x: Int, y: Int) {
        mouseMoved(component, x, y)
      }

      override fun mouseMoved(component: Component, x: Int, y: Int) {
        if (myMovingSlider == null) return
        myMovingSlider?.positionX = SwingUtilities.convertPoint(component, Point(x, y), this@TimelineComponent).x - visibleRect.x
        (ComponentUtil.getScrollPane(this@TimelineComponent))?.repaint()
      }

      override fun mouseExited(component: Component) {
        if (myMovingSlider == null) return
        myMovingSlider?.positionX = -1
        (ComponentUtil.getScrollPane(this@TimelineComponent))?.repaint()
      }
    }
    listener.addTo(this)
    listener.addTo(header.chart.component)
  }

  override fun paintComponent(g: Graphics) {
    if (rowHeight < 1) {
      return
    }
    val g2d = g.create() as Graphics2D
    val visibleRect = visibleRect
    // Works on a copy of the graphics, disposed at the end, clipped to the visible area.
    g2d.clip = visibleRect

    g2d.color = header.chart.gridColor
    // Uses the header's grid times so the row area's vertical lines match the header labels.
    for (each in header.chart.grid.xLines) {
      val x = toScreenCoordinate(each)
      g2d.drawLine(x, visibleRect.y, x, visibleRect.y + visibleRect.height)
    }

    val startX = toWorldCoordinate(visibleRect.x)
    val endX = toWorldCoordinate(visibleRect.x + visibleRect.width)
    // Rounds down to a row boundary: visibleRect.y=45 and rowHeight 20 give 40 plus the top inset
    // and skippedRows 2. Values are painted from startY, while selection and hover are queried at
    // skippedRows plus the element index.
    val startY = visibleRect.y - visibleRect.y % rowHeight + insets.top
    val skippedRows = (startY - insets.top) / rowHeight

    var minDistance = Int.MAX_VALUE
    var nearestX = -1
    val movingX = myMovingSlider?.positionX ?: -1
    for ((indexInCollection, value) in values.withIndex()) {
      @Suppress("SENSELESS_COMPARISON")
      if (value == null) continue
      // Only the hovered row's intervals take part in the snap search below.
      val isHovered = cellRenderer.isHovered(skippedRows + indexInCollection)
      if (cellRenderer.isSelected(skippedRows + indexInCollection)) {
        g2d.color = cellRenderer.selectionBackground
        g2d.fillRect(0, startY + indexInCollection * rowHeight, width, rowHeight)
      }
      else if (isHovered) {
        g2d.color = cellRenderer.hoverBackground
        g2d.fillRect(0, startY + indexInCollection * rowHeight, width, rowHeight)
      }
      val drawer = RowDrawer(visibleRect)
      for (interval in model.getIntervalsFast(value)) {
        // Intervals wholly outside the visible time span are neither painted nor considered for
        // snapping.
        val skipInterval = interval.start > endX || interval.end < startX
        if (!skipInterval) {
          val x1 = toScreenCoordinate(interval.start)
          val x2 = toScreenCoordinate(interval.end)
          if (isHovered) {
            // Edges relative to the visible left edge, the same space as movingX. Example: movingX
            // 105 and an interval at 80..100 fall into the last case, with distance 5 and nearestX
            // 100.
            val ax1 = x1 - visibleRect.x
            val ax2 = x2 - visibleRect.x
            when {
              ax1 == ax2 -> {
                if (abs(movingX - ax1) < minDistance) {
                  minDistance = abs(movingX - ax1)
                  nearestX = ax1
                }
              }
              ax1 <= movingX && movingX <= ax2 -> {
                minDistance = 0
                nearestX = movingX
              }
              movingX < ax1 && ax1 - movingX < minDistance -> {
                minDistance = ax1 - movingX
                nearestX = ax1
              }
              ax2 < movingX && movingX - ax2 < minDistance -> {
                minDistance = movingX - ax2
                nearestX = ax2
              }
            }
          }
          // Positive-width intervals always paint; zero-width ones paint 1 pixel wide, at most
          // once per pixel column of this drawer.
          if (drawer.canDraw(x1, x2)) {
            (g2d.create(x1, startY + indexInCollection * rowHeight, max(x2 - x1, 1), rowHeight) as Graphics2D).let {
              try {
                cellRenderer.paint(this, it, interval)
              }
              finally {
                it.dispose()
              }
            }
          }
        }
        drawer.clear()
      }
    }

    // snap the moving slider to the nearest interval edge of the hovered row
    if (minDistance < pinSliderRadiusPx) {
      myMovingSlider?.positionX = nearestX
    }

    // The moving slider is drawn last, so it lies over the fixed one.
    myFixedSlider?.drawPanelPart(g2d, visibleRect)
    myMovingSlider?.drawPanelPart(g2d, visibleRect)
    g2d.dispose()
  }

  /**
   * The header and a viewport listener are installed only when an enclosing scroll pane is found;
   * each call adds a new listener.
   */
  override fun addNotify() {
    super.addNotify()
    ComponentUtil.getScrollPane(this)?.let {
      it.setColumnHeaderView(header)
      it.viewport.addChangeListener(MyViewportListener())
    }
  }

  /**
   * Reads -1 when there is no fixed slider; setting is then ignored.
   */
  var fixedSliderTime: Long
    get() = myFixedSlider?.time ?: -1
    set(value) {myFixedSlider?.time = value}

  inner class Header : BorderLayoutPanel() {
    val chart = lineChart<Long, Double> {
      ranges {
        yMin = 0.0
        yMax = 1.0
        xMin = DEFAULT_RANGE.start
        xMax = DEFAULT_RANGE.stop
      }
      datasets = model.charts.toMutableList()
      grid {
        xLines = HeaderGridLines(this@lineChart, this, this@Header, this@TimelineComponent)
        xPainter {
          // The label step depends on the visible span and the measured label width. Example:
          // scale 60,000 and range.start 5,000 label 65,000 but not 90,000.
          val scale = this@lineChart.findScale(xy.xMin.toLong(), xy.xMax.toLong(), spaceWidth)
          paintLine = (value.toLong() - range.start) % scale == 0L
          verticalAlignment = SwingConstants.BOTTOM
          horizontalAlignment = SwingConstants.RIGHT
          if (paintLine) {
            label = timeFormatter.convert(scale, value.toLong())
          }
        }
        yOrigin = 1.0
      }
    }

    init {
      addToCenter(chart.component)
    }

    /**
     * The argument is ignored, so the header always keeps its bottom bounds line.
     */
    override fun setBorder(ignored: Border?) {
      super.setBorder(JBUI.Borders.customLine(NamedColorUtil.getBoundsColor(), 0, 0, 1, 0))
    }

    /**
     * True when any chart dataset has more than one point; the setter adds the model's charts or
     * clears all datasets.
     */
    var isDatasetVisible: Boolean
      get() = chart.datasets.any { it.data.count() > 1 }
      set(value) {
        val datasets = chart.datasets as MutableList<XYLineDataset<Long, Double>>
        when {
          isDatasetVisible == value -> return
          value -> datasets.addAll(model.charts)
          else -> datasets.clear()
        }
      }

    /**
     * Lazily measures a sample label built from a fixed offset past range.start; if formatting or
     * measuring throws, it falls back to 150. A measured value is cached because it is no longer
     * negative.
     */
    internal var spaceWidth: Int = -1
      get() {
        if (field < 0) {
          field = try {
            val stub = timeFormatter.convert(0, range.start + 23456789)
            font.getStringBounds(stub, FontRenderContext(null, true, true)).width.roundToInt()
          }
          catch (e: Throwable) {
            150
          }
        }
        return field
      }
      private set
  }

  /**
   * Marks pixel columns relative to the visible left edge, with width+1 slots.
   */
  private class RowDrawer(val visibleRect: Rectangle) {
    private val painted: BooleanArray = BooleanArray(visibleRect.width + 1)

    fun canDraw(x1: Int, x2: Int): Boolean =
      when {
        x1 < x2 -> true
        x1 == x2 -> {
          val index = x1 - visibleRect.x
          when {
            // The first request for a column returns true and claims it; later requests and
            // columns outside the visible area return false.
            index in painted.indices -> painted[index].also { painted[index] = true }.not()
            else -> false
          }
        }
        else -> false
      }

    fun clear() {
      for (i in painted.indices) {
        painted[i] = false
      }
    }
  }

  private inner class SliderOverlay(datasets: List<XYLineDataset<Long, Double>>) : Overlay<LineChart<*, *, *>>() {
    private val labeledDatasets: List<LabeledXYLineDataset> = datasets.filterIsInstance<LabeledXYLineDataset>()

    override fun paintComponent(g: Graphics2D) {
      val chart = header.chart
      val xy = chart.findMinMax()
      if (!xy.isInitialized) {
        return
      }

      myFixedSlider?.let { drawSlider(g, it, chart, xy) }
      myMovingSlider?.let { drawSlider(g, it, chart, xy) }
    }

    private fun drawSlider(g: Graphics2D, slider: TimelineSlider, chart: XYLineChart<Long, Double>, xy: MinMax<Long, Double>) {
      var pointCenterY = -1

      val labels = ArrayList<String>()
      if (header.isDatasetVisible) {
        for (data in labeledDatasets) {
          // Datasets with no value under the slider add neither a label nor a pinpoint.
          val intersectionWithSlider = getIntersectionWithSlider(slider.drawPosition, data) ?: continue
          val p = chart.findLocation(xy, intersectionWithSlider)

          val s = data.labeler.createLabel(intersectionWithSlider)
          if (s != null) {
            labels.add(s)
          }
          // If several datasets ask for a pinpoint, the last one wins; -1 means no point is drawn.
          if (data.labeler.showPinpointToNearestCoordinate) {
            pointCenterY = p.y.roundToInt()
          }
        }
      }

      // The time label always comes after the dataset labels.
      labels.add(makeTimeLabel(slider))
      val visibleRect = chart.component.visibleRect
      slider.drawChartPart(g, visibleRect, pointCenterY, labels);
    }

    private fun getIntersectionWithSlider(sliderX: Int, data: LabeledXYLineDataset): Coordinates<Long, Double>? {
      val chart = header.chart
      val xy = chart.findMinMax()
      if (!xy.isInitialized) {
        return null
      }
      // Positions in the margins, outside the plot area, have no value.
      if (sliderX > chart.width - chart.margins.right || sliderX < chart.margins.left) {
        return null
      }

      val x = sliderX - chart.margins.left
      // Maps the plot-area fraction onto xMin..xMax, then interpolates linearly between
      // neighbouring points. Example: points (1000, 0.2) and (3000, 0.6) with value 2000 give 0.4;
      // a value that hits a point's x exactly returns that point.
      val rat = x * 1.0 / (chart.width - (chart.margins.left + chart.margins.right))
      val value = (rat * (xy.xMax.toLong() - xy.xMin.toLong())).roundToLong() + xy.xMin.toLong()

      val prev = data.data.lastOrNull { it.x.toLong() <= value }
      val next = data.data.firstOrNull { it.x.toLong() >= value }
      return when {
        prev == null || next == null -> null
        prev.x.toLong() == next.x.toLong() -> next
        else -> {
          Coordinates(value,
                      (prev.y.toDouble() + (next.y.toDouble() - prev.y.toDouble())
                       * abs(value - prev.x.toLong()) / (next.x.toLong() - prev.x.toLong())))
        }
      }
    }

    private fun makeTimeLabel(slider: TimelineSlider): String {
      val sliderX = slider.drawPosition
      // drawPosition is relative to the visible left edge, so this component's visibleRect.x is
      // added back. Example: 3,725,000 ms gives 01:02:05; hours are not wrapped.
      val durationMs = toWorldCoordinate(sliderX + visibleRect.x) - range.start
      val s = TimeUnit.MILLISECONDS.toSeconds(durationMs) % 60

      val m = TimeUnit.MILLISECONDS.toMinutes(durationMs) % 60

      val h = TimeUnit.MILLISECONDS.toHours(durationMs)
      return String.format("%02d:%02d:%02d", h, m, s)
    }
  }
}
