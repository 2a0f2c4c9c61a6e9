// Stand-in for the host notebook plug-in's icons: placeholders drawn in Swing.
package com.intellij.notebooks.jupyter.core.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object JupyterCoreIcons {
  /** A small table: a frame with a header row. */
  @JvmField
  val ImportDataCell: Icon = object : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = Color.GRAY
      g.drawRect(x + 1, y + 2, 13, 11)
      g.fillRect(x + 1, y + 2, 13, 3)
    }

    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }
}
