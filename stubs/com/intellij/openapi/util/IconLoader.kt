// Stand-in for the host platform's icon loader: an icon of the size the SVG resource declares, drawn as a plain placeholder.
package com.intellij.openapi.util

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object IconLoader {
  @JvmStatic
  fun getIcon(path: String, aClass: Class<*>): Icon = PlaceholderIcon.fromSvg(path, aClass)
}

/** A square of the icon's size, in its colour. */
class PlaceholderIcon(private val size: Int, private val color: Color) : Icon {
  companion object {
    private val WIDTH = Regex("""width="(\d+)"""")
    private val FILL = Regex("""fill="#([0-9A-Fa-f]{6})"""")

    fun fromSvg(path: String, aClass: Class<*>): PlaceholderIcon {
      val svg = aClass.getResourceAsStream(path)?.use { String(it.readAllBytes()) } ?: error("Icon $path is not on the classpath")
      return PlaceholderIcon(WIDTH.find(svg)?.groupValues?.get(1)?.toInt() ?: 16,
                             FILL.find(svg)?.groupValues?.get(1)?.let { Color(it.toInt(16)) } ?: Color.GRAY)
    }
  }

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    g.color = color
    g.fillRoundRect(x + 1, y + 1, size - 2, size - 2, 4, 4)
  }

  override fun getIconWidth(): Int = size
  override fun getIconHeight(): Int = size
}
