/*
 * Renders table cells that show metric values right-aligned, with a horizontal bar behind
 * Percentage cells sized to that fraction of the column width. A single label instance serves
 * every cell. Each getTableCellRendererComponent call clears the bar state, picks the text and
 * colors by the value's type, and returns itself. paintComponent then paints the background, the
 * bar and the label text in that order, using the state the last call set up.
 */
package com.intellij.profiler.ui.callusage

import com.intellij.openapi.util.NlsSafe
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.api.ValueMetricPrinter
import com.intellij.profiler.api.ValueMetricPrinterWithOptionalUnits
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.ui.fractionToString
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.render.RenderingUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.UpdateScaleHelper
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.JTable
import javax.swing.table.TableCellRenderer
import kotlin.math.max
import kotlin.math.roundToInt

class CallUsageTableCellRenderer(
  private val metric: ValueMetric,
  private val undefined: (() -> String)? = null
) : JBLabel(), TableCellRenderer {

  @Suppress("UseJBColor")
  private val SPARK_LINE_COLOR = JBColor(Color(0xC2D6F6), Color(0x455563))
  private val percentage = PercentageState()
  private val metricPrinter: ValueMetricPrinter = ValueMetricPrinterWithOptionalUnits(ValueMetricPrinter.Default)
  private val updateScaleHelper = UpdateScaleHelper()

  init {
    // The padding is half of SPACING_SIZE on each side, 4 unscaled pixels.
    border = JBUI.Borders.empty(0, SPACING_SIZE / 2)
    horizontalAlignment = RIGHT
  }

  @NlsSafe
  private fun nlsSafe(any: Any): String = any.toString()

  /**
   * Int and Long get grouping separators, so 1234567 becomes "1,234,567". Float and Double keep
   * two decimals, so 3.14159 becomes "3.14". The default locale applies.
   */
  @NlsSafe
  private fun formatValue(value: Number): String =
    String.format(
      when (value) {
        is Int, is Long -> "%,d"
        is Float, is Double -> "%.2f"
        else -> "%s"
      },
      value
    )

  override fun getTableCellRendererComponent(table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
    val columnWidth = table.columnModel.getColumn(column).width
    // The renderer is reused outside the component tree, so it reapplies its UI itself when the
    // scale changes between cells.
    updateScaleHelper.saveScaleAndUpdateUIIfChanged(this)

    foreground = RenderingUtil.getForeground(table, isSelected)
    background = RenderingUtil.getBackground(table, isSelected)

    // Without this reset, the previous cell's bar would carry over to a cell that is not a
    // Percentage.
    percentage.clear()

    val text = when {
      value is Percentage -> {
        // With a 200 px column and a value of 0.375, the bar is 75 px wide.
        percentage.width = (columnWidth * value.value).roundToInt()
        percentage.x = 0
        // A selected row gets a bar mixed 20% toward the foreground so it stays visible on the
        // selection background.
        percentage.color = if (isSelected) ColorUtil.mix(background, foreground, 0.2) else SPARK_LINE_COLOR
        when (val number = value.natureValue) {
          is Long -> metricPrinter.print(metric, number)
          else -> formatValue(number)
        }
      }

      value is Long -> metricPrinter.print(metric, value)
      // Positive values get a leading "+"; zero and negative values keep the printer's text.
      value is SignedLong -> metricPrinter.print(metric, value.value).let { if (value.value > 0) "+$it" else it }
      // An infinite factor shows the "added" message instead of a number.
      value is DiffFactor -> value.value.let { v -> if (v.isInfinite()) profilerMessage("ui.flamechart.tooltip.added") else fractionToString(v, 0.0, true) }

      else -> {
        // Other values appear in the disabled color unless selected; a null value falls back to
        // the undefined supplier, or to null text if none was given.
        if (!isSelected) foreground = UIUtil.getLabelDisabledForeground()
        value?.let { nlsSafe(it) } ?: undefined?.invoke()
      }
    }

    setText(text)
    return this
  }

  /**
   * Swing does not fill the background itself, so paintComponent must paint it before the bar.
   */
  override fun isOpaque(): Boolean = false

  override fun paintComponent(g: Graphics) {
    g.color = background
    g.fillRect(0, 0, width, height)

    g.color = percentage.color
    val pad = JBUI.scale(1)
    // The bar is inset one scaled pixel top and bottom and is drawn at least 1 px wide.
    g.fillRect(percentage.x, pad, max(percentage.width, 1), height - 2 * pad)

    super.paintComponent(g)
  }

  /**
   * Holds the bar geometry that getTableCellRendererComponent sets and paintComponent reads.
   */
  private class PercentageState {
    var x = 0
    var width = 0
    var color: Color? = null
    fun updateState(x: Int, width: Int, color: Color?) {
      this.x = x
      this.width = width
      this.color = color
    }

    fun clear() = updateState(0, 0, null)
  }

  companion object {
    const val SPACING_SIZE = 8
    const val EXPAND_LABEL_SPACING_SIZE = 15
  }
}
