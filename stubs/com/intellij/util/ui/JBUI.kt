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
  }
}

object UIUtil {
  @JvmStatic
  fun getLabelInfoForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY
}
