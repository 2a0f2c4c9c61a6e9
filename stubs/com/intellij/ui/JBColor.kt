// Stand-in for the host platform's theme-aware colour: the light one is used.
package com.intellij.ui

import java.awt.Color

open class JBColor(regular: Color, @Suppress("UNUSED_PARAMETER") dark: Color) : Color(regular.rgb, true) {
  constructor(rgb: Int, darkRgb: Int) : this(Color(rgb), Color(darkRgb))

  companion object {
    @JvmField val WHITE: JBColor = JBColor(Color.WHITE, Color.BLACK)
    @JvmField val BLACK: JBColor = JBColor(Color.BLACK, Color.WHITE)
    @JvmField val GRAY: JBColor = JBColor(Color.GRAY, Color.GRAY)
    @JvmField val RED: JBColor = JBColor(Color.RED, Color.RED)
    @JvmField val GREEN: JBColor = JBColor(Color.GREEN, Color.GREEN)
    @JvmField val YELLOW: JBColor = JBColor(Color(0xC9A400), Color(0xC9A400))
    @JvmField val BLUE: JBColor = JBColor(Color.BLUE, Color.BLUE)
    @JvmField val border: Color = Color(0xD1D1D1)

    @JvmStatic fun namedColor(name: String, default: Color): JBColor = JBColor(javax.swing.UIManager.getColor(name) ?: default, default)
    // Always true here, unlike under a dark platform theme.
    @JvmStatic fun isBright(): Boolean = true
    @JvmStatic fun border(): Color = border
    @JvmStatic fun background(): Color = javax.swing.UIManager.getColor("Panel.background") ?: Color.WHITE
    @JvmStatic fun foreground(): Color = javax.swing.UIManager.getColor("Label.foreground") ?: Color.BLACK
    // Calls supplier once here; the platform calls it again after theme changes.
    @JvmStatic fun lazy(supplier: () -> Color): JBColor = supplier().let { JBColor(it, it) }
  }
}

object ColorUtil {
  /** [c1] blended towards [c2] by [balance] (0 gives c1, 1 gives c2). */
  @JvmStatic
  fun mix(c1: Color, c2: Color, balance: Double): Color {
    val b = balance.coerceIn(0.0, 1.0)
    fun m(a: Int, z: Int) = (a * (1 - b) + z * b).toInt()
    return Color(m(c1.red, c2.red), m(c1.green, c2.green), m(c1.blue, c2.blue), m(c1.alpha, c2.alpha))
  }

  @JvmStatic fun withAlpha(c: Color, alpha: Double): Color = Color(c.red, c.green, c.blue, (alpha.coerceIn(0.0, 1.0) * 255).toInt())
  @JvmStatic fun toAlpha(c: Color?, alpha: Int): Color = (c ?: Color.BLACK).let { Color(it.red, it.green, it.blue, alpha) }
  @JvmStatic fun isDark(c: Color): Boolean = (c.red * 299 + c.green * 587 + c.blue * 114) / 1000 < 128
  @JvmStatic fun brighter(c: Color, tones: Int): Color = (0 until tones).fold(c) { acc, _ -> acc.brighter() }
  @JvmStatic fun darker(c: Color, tones: Int): Color = (0 until tones).fold(c) { acc, _ -> acc.darker() }
  @JvmStatic fun toHex(c: Color): String = String.format("%02x%02x%02x", c.red, c.green, c.blue)
}
