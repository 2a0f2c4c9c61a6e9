// Stand-in for the host platform's borders: a line on chosen sides.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Insets
import javax.swing.border.Border

open class SideBorder @JvmOverloads constructor(private val color: Color?, private val sides: Int, private val thickness: Int = 1) : Border {
  override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
    g.color = color ?: JBColor.border()
    if (sides and TOP != 0) g.fillRect(x, y, width, thickness)
    if (sides and BOTTOM != 0) g.fillRect(x, y + height - thickness, width, thickness)
    if (sides and LEFT != 0) g.fillRect(x, y, thickness, height)
    if (sides and RIGHT != 0) g.fillRect(x + width - thickness, y, thickness, height)
  }

  override fun getBorderInsets(c: Component): Insets = Insets(
    if (sides and TOP != 0) thickness else 0, if (sides and LEFT != 0) thickness else 0,
    if (sides and BOTTOM != 0) thickness else 0, if (sides and RIGHT != 0) thickness else 0)

  override fun isBorderOpaque(): Boolean = true

  companion object {
    const val NONE: Int = 0
    const val LEFT: Int = 1
    const val TOP: Int = 2
    const val RIGHT: Int = 4
    const val BOTTOM: Int = 8
    const val ALL: Int = 15
  }
}

object IdeBorderFactory {
  @JvmStatic fun createBorder(sides: Int): SideBorder = SideBorder(null, sides)
  @JvmStatic fun createBorder(): SideBorder = SideBorder(null, SideBorder.ALL)
}

/** The border a scrolled content draws around itself. */
open class ScrollableContentBorder(sides: Int) : SideBorder(null, sides)
