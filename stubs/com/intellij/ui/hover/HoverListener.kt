// Stand-in for the host platform's hover listeners: mouse moves over a component, and the hovered row of a tree.
package com.intellij.ui.hover

import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JTree

abstract class HoverListener {
  abstract fun mouseEntered(component: Component, x: Int, y: Int)
  abstract fun mouseMoved(component: Component, x: Int, y: Int)
  abstract fun mouseExited(component: Component)

  fun addTo(component: JComponent) {
    val adapter = object : MouseAdapter() {
      override fun mouseEntered(e: MouseEvent) = this@HoverListener.mouseEntered(e.component, e.x, e.y)
      override fun mouseMoved(e: MouseEvent) = this@HoverListener.mouseMoved(e.component, e.x, e.y)
      override fun mouseDragged(e: MouseEvent) = this@HoverListener.mouseMoved(e.component, e.x, e.y)
      override fun mouseExited(e: MouseEvent) = this@HoverListener.mouseExited(e.component)
    }
    component.addMouseListener(adapter)
    component.addMouseMotionListener(adapter)
  }
}

/**
 * No mouse tracking here: getHoveredRow returns what setHoveredRow stored, whereas the platform's
 * listener updates the row as the mouse moves.
 */
object TreeHoverListener {
  private const val KEY = "TreeHoverListener.row"

  /** The row under the mouse, or -1. */
  @JvmStatic
  fun getHoveredRow(tree: JTree): Int = (tree.getClientProperty(KEY) as? Int) ?: -1

  @JvmStatic
  fun setHoveredRow(tree: JTree, row: Int) = tree.putClientProperty(KEY, row)
}
