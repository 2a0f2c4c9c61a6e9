// Stand-in for the host platform's icon set: plain placeholders in the icons' colours.
package com.intellij.icons

import com.intellij.openapi.util.PlaceholderIcon
import java.awt.Color
import javax.swing.Icon

/**
 * Unlike the platform's icons, which are scalable images that follow the theme and screen scale,
 * GlyphIcon draws its text in a fixed grey bold Dialog font, 13 points for one character and 9 for
 * longer ones such as 1:1, centred in a 16-pixel square.
 */
object AllIcons {
  object Actions {
    @JvmField val Upload: Icon = PlaceholderIcon(16, Color(0x6C707E))
    @JvmField val More: Icon = PlaceholderIcon(16, Color(0x6C707E))
    @JvmField val MenuOpen: Icon = PlaceholderIcon(16, Color(0x6C707E))
    @JvmField val Show: Icon = GlyphIcon("\u2699")
    @JvmField val Diff: Icon = GlyphIcon("\u21C4")
    @JvmField val Close: Icon = GlyphIcon("\u2715")
    @JvmField val CloseHovered: Icon = GlyphIcon("\u2716")
    @JvmField val ListFiles: Icon = GlyphIcon("\u2630")
    @JvmField val PreviousOccurence: Icon = GlyphIcon("\u2191")
    @JvmField val NextOccurence: Icon = GlyphIcon("\u2193")
    @JvmField val Collapseall: Icon = GlyphIcon("\u2212")
    @JvmField val Search: Icon = GlyphIcon("\u2315")
    @JvmField val Find: Icon = GlyphIcon("\u2315")
  }

  object Graph {
    @JvmField val ZoomIn: Icon = GlyphIcon("+")
    @JvmField val ZoomOut: Icon = GlyphIcon("\u2212")
    @JvmField val ActualZoom: Icon = GlyphIcon("1:1")
    @JvmField val SnapToGrid: Icon = GlyphIcon("#")
  }

  object Gutter {
    @JvmField val RecursiveMethod: Icon = GlyphIcon("\u21BA")
  }

  object Toolwindows {
    @JvmField val ToolWindowProfiler: Icon = PlaceholderIcon(13, Color(0xE0883A))
  }

  object Json {
    @JvmField val Array: Icon = PlaceholderIcon(16, Color(0x6C707E))
  }

  object Run {
    @JvmField val ShowIgnored: Icon = PlaceholderIcon(16, Color(0x6C707E))
  }

  object Debugger {
    @JvmField val Db_field_breakpoint: Icon = PlaceholderIcon(16, Color(0xDB3B4B))
  }

  object General {
    @JvmField val Delete: Icon = PlaceholderIcon(16, Color(0x6C707E))
    @JvmField val ArrowDown: Icon = PlaceholderIcon(16, Color(0x6C707E))
    @JvmField val Error: Icon = PlaceholderIcon(16, Color(0xDB3B4B))
    @JvmField val GreenCheckmark: Icon = PlaceholderIcon(16, Color(0x5FB865))
    @JvmField val Warning: Icon = PlaceholderIcon(16, Color(0xF2C55C))
    @JvmField val ChevronLeft: Icon = GlyphIcon("\u2039")
    @JvmField val ChevronRight: Icon = GlyphIcon("\u203A")
  }
}

/** A placeholder drawn as a short glyph, so that toolbar buttons can be told apart. */
class GlyphIcon(private val glyph: String, private val size: Int = 16) : Icon {
  override fun paintIcon(c: java.awt.Component?, g: java.awt.Graphics, x: Int, y: Int) {
    val g2 = g.create() as java.awt.Graphics2D
    g2.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    g2.color = Color(0x6C707E)
    g2.font = java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.BOLD, if (glyph.length > 1) 9 else 13)
    val m = g2.fontMetrics
    g2.drawString(glyph, x + (size - m.stringWidth(glyph)) / 2, y + (size - m.height) / 2 + m.ascent)
    g2.dispose()
  }

  override fun getIconWidth(): Int = size
  override fun getIconHeight(): Int = size
}
