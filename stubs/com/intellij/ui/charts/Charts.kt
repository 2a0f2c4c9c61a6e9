// Stand-in for the host platform's chart library: Swing-painted XY line charts with ranges, grid lines and overlays.
package com.intellij.ui.charts

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.SwingConstants

data class Coordinates<X : Number, Y : Number>(val x: X, val y: Y)

/** The visible range; a null bound is taken from the data. */
class MinMax<X : Number, Y : Number>(var xMin: X, var xMax: X, var yMin: Y, var yMax: Y) {
  /** Whether the range spans something on both axes. */
  val isInitialized: Boolean get() = xMax.toDouble() > xMin.toDouble() && yMax.toDouble() > yMin.toDouble()
}

class Ranges<X : Number, Y : Number> {
  internal var xMinOrNull: X? = null
  internal var xMaxOrNull: X? = null
  internal var yMinOrNull: Y? = null
  internal var yMaxOrNull: Y? = null
  var xMin: X get() = checkNotNull(xMinOrNull); set(value) { xMinOrNull = value }
  var xMax: X get() = checkNotNull(xMaxOrNull); set(value) { xMaxOrNull = value }
  var yMin: Y get() = checkNotNull(yMinOrNull); set(value) { yMinOrNull = value }
  var yMax: Y get() = checkNotNull(yMaxOrNull); set(value) { yMaxOrNull = value }
}

open class XYLineDataset<X : Number, Y : Number> {
  val data: MutableList<Coordinates<X, Y>> = ArrayList()
  var label: String? = null
  var lineColor: Color = Color(0x3574F0)

  fun add(x: X, y: Y) {
    data.add(Coordinates(x, y))
  }
}

/** One grid line at [value]: painters decide whether it is drawn and with which label. */
class GridLine<X : Number, Y : Number, V : Number>(val value: V, val xy: MinMax<X, Y>) {
  var paintLine: Boolean = true
  var label: String? = null
  var horizontalAlignment: Int = SwingConstants.CENTER
  var verticalAlignment: Int = SwingConstants.CENTER
}

class Grid<X : Number, Y : Number> {
  /** The values that get x grid lines; none given means steps of the chart's scale. */
  var xLines: Iterable<X> = emptyList()
  var yOrigin: Y? = null
  var xPainter: ((GridLine<X, Y, X>) -> Unit)? = null
}

/** Something painted over a chart. */
abstract class ChartComponent {
  abstract fun paintComponent(g: Graphics2D)
}

abstract class Overlay<T : Any> : ChartComponent() {
  lateinit var chart: T
  var mouseLocation: Point? = null
}

abstract class LineChart<X : Number, Y : Number, D : XYLineDataset<X, Y>> : JComponent() {
  var datasets: List<D> = mutableListOf()
  val overlays: MutableList<ChartComponent> = mutableListOf()
  val ranges: Ranges<X, Y> = Ranges()
  val grid: Grid<X, Y> = Grid()
  val margins: java.awt.Insets = java.awt.Insets(0, 0, 0, 0)
  var gridColor: Color = Color(0xDDDDDD)
  val component: JComponent get() = this
}

/** Paints its datasets as lines over a grid of ten steps each way; x and y map linearly into the component. */
class XYLineChart<X : Number, Y : Number> : LineChart<X, Y, XYLineDataset<X, Y>>() {
  init {
    addMouseMotionListener(object : MouseAdapter() {
      override fun mouseMoved(e: MouseEvent) = hover(e.point)
    })
    addMouseListener(object : MouseAdapter() {
      override fun mouseExited(e: MouseEvent) = hover(null)
    })
  }

  private fun hover(point: Point?) {
    overlays.filterIsInstance<Overlay<*>>().forEach { it.mouseLocation = point }
    repaint()
  }

  @Suppress("UNCHECKED_CAST")
  fun findMinMax(): MinMax<X, Y> {
    val points = datasets.flatMap { it.data }
    val xs = points.map { it.x.toDouble() }
    val ys = points.map { it.y.toDouble() }
    return MinMax(
      ranges.xMinOrNull ?: (points.minByOrNull { it.x.toDouble() }?.x ?: 0L) as X,
      ranges.xMaxOrNull ?: (points.maxByOrNull { it.x.toDouble() }?.x ?: 1L) as X,
      ranges.yMinOrNull ?: (points.minByOrNull { it.y.toDouble() }?.y ?: 0.0) as Y,
      ranges.yMaxOrNull ?: (points.maxByOrNull { it.y.toDouble() }?.y ?: 1.0) as Y
    ).also { check(xs.size == ys.size) }
  }

  fun toScreenX(x: Number, xy: MinMax<X, Y>): Int {
    val span = (xy.xMax.toDouble() - xy.xMin.toDouble()).takeIf { it > 0 } ?: 1.0
    return margins.left + ((x.toDouble() - xy.xMin.toDouble()) / span * (width - 1 - margins.left - margins.right)).toInt()
  }

  fun findLocation(xy: MinMax<X, Y>, point: Coordinates<X, Y>): java.awt.geom.Point2D.Double =
    java.awt.geom.Point2D.Double(toScreenX(point.x, xy).toDouble(), toScreenY(point.y, xy).toDouble())

  fun toScreenY(y: Number, xy: MinMax<X, Y>): Int {
    val span = (xy.yMax.toDouble() - xy.yMin.toDouble()).takeIf { it > 0 } ?: 1.0
    return height - 1 - ((y.toDouble() - xy.yMin.toDouble()) / span * (height - 1)).toInt()
  }

  /** The grid lines along x for the current data, after the x painter has seen each. */
  @Suppress("UNCHECKED_CAST")
  fun xLines(xy: MinMax<X, Y> = findMinMax()): List<GridLine<X, Y, X>> {
    val min = xy.xMin.toLong()
    val max = xy.xMax.toLong()
    grid.xLines.takeIf { it.iterator().hasNext() }?.let { values -> return values.map { GridLine(it, xy).also { line -> grid.xPainter?.invoke(line) } } }
    val step = findScale(xy.xMin, xy.xMax, 60)
    return generateSequence((min / step) * step) { it + step }.takeWhile { it <= max }.filter { it >= min }
      .map { GridLine(it as X, xy).also { line -> grid.xPainter?.invoke(line) } }.toList()
  }

  override fun paintComponent(g: Graphics) {
    val g2 = g as Graphics2D
    g2.color = background ?: Color.WHITE
    g2.fillRect(0, 0, width, height)
    val xy = findMinMax()
    g2.color = gridColor
    for (line in xLines(xy)) {
      if (!line.paintLine) continue
      val x = toScreenX(line.value, xy)
      g2.drawLine(x, 0, x, height)
      line.label?.let { g2.color = Color.GRAY; g2.drawString(it, x + 2, height - 2); g2.color = gridColor }
    }
    g2.stroke = BasicStroke(1.5f)
    for (dataset in datasets) {
      g2.color = dataset.lineColor
      dataset.data.zipWithNext { a, b -> g2.drawLine(toScreenX(a.x, xy), toScreenY(a.y, xy), toScreenX(b.x, xy), toScreenY(b.y, xy)) }
      dataset.label?.let { g2.drawString(it, 4, 14 + 14 * datasets.indexOf(dataset)) }
    }
    overlays.forEach { it.paintComponent(g2) }
  }
}

fun <X : Number, Y : Number> lineChart(init: XYLineChart<X, Y>.() -> Unit): XYLineChart<X, Y> = XYLineChart<X, Y>().apply(init)

fun <X : Number, Y : Number> XYLineChart<X, Y>.ranges(init: Ranges<X, Y>.() -> Unit) = ranges.init()

fun <X : Number, Y : Number> XYLineChart<X, Y>.grid(init: Grid<X, Y>.() -> Unit) = grid.init()

fun <X : Number, Y : Number> Grid<X, Y>.xPainter(painter: GridLine<X, Y, X>.() -> Unit) {
  xPainter = { it.painter() }
}

/** A step for grid lines between [min] and [max]: 1, 2 or 5 times a power of ten, about [space] pixels apart. */
fun XYLineChart<*, *>.findScale(min: Number, max: Number, space: Int): Long = ChartUtils.findScale(this, min, max, space)

object ChartUtils {
  @JvmStatic
  fun findScale(chart: XYLineChart<*, *>, min: Number, max: Number, space: Int): Long {
    val span = (max.toDouble() - min.toDouble()).coerceAtLeast(1.0)
    val lines = (chart.width.takeIf { it > 0 } ?: 600) / space.coerceAtLeast(1)
    val raw = span / lines.coerceAtLeast(1)
    var step = 1L
    while (true) {
      for (m in longArrayOf(1, 2, 5)) if (step * m >= raw) return step * m
      step *= 10
    }
  }
}
