// Stand-in for the host platform's simple text attributes: a style and a colour.
package com.intellij.ui

import java.awt.Color
import java.awt.Font

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    const val STYLE_PLAIN: Int = Font.PLAIN

    @JvmField val GRAYED_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(STYLE_PLAIN, JBColor.GRAY)
  }
}
