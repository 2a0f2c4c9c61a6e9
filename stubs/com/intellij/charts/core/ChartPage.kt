// Stand-in for the chart library's chart page: a Swing panel that draws each numeric column as a line over the row number.
package com.intellij.charts.core

import com.intellij.charts.core.settings.ChartSettings
import com.intellij.charts.dataframe.DataFrame
import com.intellij.charts.settings.SeriesSettingsPanel
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataKey
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JComponent
import javax.swing.JPanel

val CHART_PAGE_DATA_KEY: DataKey<ChartPage> = DataKey.create("CHART_PAGE_DATA_KEY")

class ChartPage(val settings: ChartSettings, val mode: SeriesSettingsPanel.Mode) : Disposable {
  var dataFrame: DataFrame? = null
    private set

  val component: JComponent = object : JPanel() {
    init {
      preferredSize = Dimension(400, 250)
      background = Color.WHITE
    }

    override fun paintComponent(g: Graphics) {
      super.paintComponent(g)
      val series = numericSeries()
      if (series.isEmpty()) {
        g.drawString("No numeric columns", 10, 20)
        return
      }
      val all = series.flatMap { it.second }.filterNotNull()
      val min = all.minOrNull() ?: 0.0
      val max = (all.maxOrNull() ?: 1.0).let { if (it == min) min + 1 else it }
      val g2 = g as Graphics2D
      g2.stroke = BasicStroke(1.5f)
      series.forEachIndexed { n, (name, values) ->
        g2.color = Color.getHSBColor(n * 0.17f, 0.7f, 0.8f)
        g2.drawString(name, 10, 15 + n * 15)
        var last: Pair<Int, Int>? = null
        values.forEachIndexed { i, v ->
          if (v == null) { last = null; return@forEachIndexed }
          val x = 10 + (width - 20) * i / (values.size - 1).coerceAtLeast(1)
          val y = height - 10 - ((height - 20) * (v - min) / (max - min)).toInt()
          last?.let { (px, py) -> g2.drawLine(px, py, x, y) }
          last = x to y
        }
      }
    }
  }

  /** The columns that hold numbers, with their values by row. */
  fun numericSeries(): List<Pair<String, List<Double?>>> = dataFrame?.columns.orEmpty()
    .map { c -> c.name to (0 until c.size).map { c.numberAt(it) } }
    .filter { (_, values) -> values.any { it != null } }

  fun assignDataFrame(dataFrame: DataFrame) {
    this.dataFrame = dataFrame
    component.repaint()
  }

  override fun dispose() = Unit
}
