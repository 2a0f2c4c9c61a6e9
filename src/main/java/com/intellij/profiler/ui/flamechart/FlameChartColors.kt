package com.intellij.profiler.ui.flamechart

import java.awt.Color
import kotlin.math.abs
import kotlin.math.min

/** The colours of one frame: its fill and its text. */
interface FlameChartColorScheme {
  val background: Color
  val foreground: Color
}

object FlameChartColors {
  private val TEXT = Color(0x1E1F22)

  /** From yellow for small shares to red for the whole: the colour of a share [fraction] from 0 to 1. */
  fun getFireColor(fraction: Double): Color {
    val f = fraction.coerceIn(0.0, 1.0).toFloat()
    // Shares outside 0..1 are clamped. A share of 0 gives (0.14, 0.55, 0.95) in HSB, yellow; a
    // share of 1 gives (0, 0.9, 0.8), red.
    return Color.getHSBColor(0.14f * (1 - f), 0.55f + 0.35f * f, 0.95f - 0.15f * f)
  }

  /** Warm colours picked by [key], so that a call keeps its colour wherever it is drawn. */
  class Regular(key: Any?) : FlameChartColorScheme {
    /**
     * Bits 3 to 10 of the hash set the hue between 0.02 and 0.13, so equal keys get equal colours;
     * a null key hashes to 0 and gets hue 0.02.
     */
    override val background: Color = Color.getHSBColor(0.02f + 0.11f * ((key.hashCode() ushr 3 and 0xff) / 255f), 0.5f, 0.97f)
    override val foreground: Color get() = TEXT
  }

  /** Red where the value grew from [baselineValue] to [newValue], green where it fell, the stronger the larger the change. */
  class Diff(baselineValue: Long, newValue: Long) : FlameChartColorScheme {
    override val background: Color = run {
      // The change is relative to the baseline and capped at 1, and a zero baseline gives full
      // strength. Baseline 100 and new 150 give a change of 0.5 and a strength of 0.45.
      val change = if (baselineValue == 0L) 1.0 else min(1.0, abs(newValue - baselineValue).toDouble() / baselineValue)
      val strength = (0.15 + 0.6 * change).toFloat()
      when {
        newValue > baselineValue -> Color.getHSBColor(0f, strength, 0.97f)
        newValue < baselineValue -> Color.getHSBColor(0.33f, strength, 0.9f)
        else -> Color(0xE6E6E6)
      }
    }
    override val foreground: Color get() = TEXT
  }
}
