// Stand-in for the host platform's run tabs: only the "running" mark on an icon.
package com.intellij.execution.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object RunContentManagerImpl {
  /** [base] with a small green dot in its lower right corner. */
  @JvmStatic
  fun getLiveIndicator(base: Icon?): Icon = object : Icon {
    override fun getIconWidth(): Int = base?.iconWidth ?: 13
    override fun getIconHeight(): Int = base?.iconHeight ?: 13

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      base?.paintIcon(c, g, x, y)
      g.color = Color(0x5FB865)
      g.fillOval(x + iconWidth - 5, y + iconHeight - 5, 5, 5)
    }
  }
}
