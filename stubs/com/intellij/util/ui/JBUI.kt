// Stand-in for the host platform's Swing look helpers: fonts, borders and label colours.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Font
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object JBFont {
  @JvmStatic
  fun small(): Font = (UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 12)).let { it.deriveFont(it.size2D - 2f) }
}

object JBUI {
  object Borders {
    @JvmStatic
    fun emptyLeft(offset: Int): Border = EmptyBorder(0, offset, 0, 0)

    @JvmStatic
    fun empty(): Border = EmptyBorder(0, 0, 0, 0)

    @JvmStatic
    fun empty(offset: Int): Border = EmptyBorder(offset, offset, offset, offset)

    @JvmStatic
    fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = EmptyBorder(top, left, bottom, right)

    @JvmStatic
    fun customLine(color: Color, thickness: Int): Border = javax.swing.BorderFactory.createLineBorder(color, thickness)

    @JvmStatic
    fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border =
      javax.swing.BorderFactory.createMatteBorder(top, left, bottom, right, color)
  }

  object CurrentTheme {
    object Editor {
      @JvmField val BORDER_COLOR: Color = Color(0xEBECF0)
    }

    object Toolbar {
      @JvmStatic
      fun horizontalToolbarInsets(): java.awt.Insets? = java.awt.Insets(2, 4, 2, 4)
    }
  }
}

object UIUtil {
  @JvmStatic
  fun getLabelInfoForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY
}
