// Stand-in for the host platform's coloured text pieces and their cell renderers: a label painting appended fragments.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTree
import javax.swing.ListCellRenderer
import javax.swing.tree.TreeCellRenderer

open class SimpleColoredComponent : JComponent() {
  private val fragments = ArrayList<Pair<String, SimpleTextAttributes>>()
  var icon: Icon? = null
  var isOpaqueBackground: Boolean = true

  init {
    isOpaque = true
    font = javax.swing.UIManager.getFont("Label.font")
  }

  @JvmOverloads
  fun append(text: String, attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES) {
    fragments.add(text to attributes)
    revalidate()
    repaint()
  }

  fun clear() {
    fragments.clear()
    icon = null
  }

  /** The text of the fragments. */
  override fun toString(): String = fragments.joinToString("") { it.first }

  override fun getPreferredSize(): Dimension {
    val base = font ?: return Dimension(0, 0)
    var w = 2 + (icon?.iconWidth?.plus(2) ?: 0)
    for ((text, attrs) in fragments) w += getFontMetrics(base.deriveFont(attrs.fontStyle)).stringWidth(text)
    return Dimension(w + 2, maxOf(getFontMetrics(base).height + 2, icon?.iconHeight ?: 0))
  }

  override fun paintComponent(g: Graphics) {
    if (isOpaque) {
      g.color = background
      g.fillRect(0, 0, width, height)
    }
    var x = 2
    icon?.let {
      it.paintIcon(this, g, x, (height - it.iconHeight) / 2)
      x += it.iconWidth + 2
    }
    val base = font ?: return
    for ((text, attrs) in fragments) {
      g.font = base.deriveFont(attrs.fontStyle)
      g.color = attrs.fgColor ?: foreground
      g.drawString(text, x, getTextBaseLine(g.fontMetrics, height))
      x += g.fontMetrics.stringWidth(text)
    }
  }

  companion object {
    @JvmStatic
    fun getTextBaseLine(metrics: FontMetrics, height: Int): Int = (height - metrics.height) / 2 + metrics.ascent
  }
}

abstract class ColoredListCellRenderer<T> : SimpleColoredComponent(), ListCellRenderer<T> {
  protected abstract fun customizeCellRenderer(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)

  override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean): Component {
    clear()
    background = if (selected) list.selectionBackground else list.background
    foreground = if (selected) list.selectionForeground else list.foreground
    font = list.font
    customizeCellRenderer(list, value, index, selected, hasFocus)
    return this
  }
}

abstract class ColoredTreeCellRenderer : SimpleColoredComponent(), TreeCellRenderer {
  abstract fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean)

  override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int,
                                            hasFocus: Boolean): Component {
    clear()
    isOpaque = selected
    background = javax.swing.UIManager.getColor("Tree.selectionBackground")
    foreground = if (selected) javax.swing.UIManager.getColor("Tree.selectionForeground") else tree.foreground
    font = tree.font
    customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
    return this
  }
}

/** Fonts relative to a component's font. */
class RelativeFont private constructor(private val scale: Float) {
  fun derive(font: Font): Font = font.deriveFont(font.size2D * scale)

  companion object {
    @JvmField val SMALL: RelativeFont = RelativeFont(0.85f)
    @JvmField val LARGE: RelativeFont = RelativeFont(1.2f)
  }
}
