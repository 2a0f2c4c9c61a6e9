package com.intellij.profiler.ui.treetable

import java.awt.Component
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.TreeCellRenderer

/**
 * A tree cell renderer whose parts act as links: it tracks which of [getHighlightables] the mouse is over,
 * in which row, and passes clicks on the tree to [mouseClicked].
 */
abstract class MouseAwareTreeCellRendererPanel(val tree: JTree) : JPanel(), TreeCellRenderer {
  /** The row under the mouse, or -1. */
  protected var highlightedRow: Int = -1
    private set

  /** The part of the renderer under the mouse, if it is one of [getHighlightables]. */
  protected var highlightedComponent: JComponent? = null
    private set

  init {
    isOpaque = true
    val listener = object : MouseAdapter() {
      override fun mouseMoved(e: MouseEvent) = track(e)
      override fun mouseExited(e: MouseEvent) = track(null)
      override fun mouseClicked(e: MouseEvent) {
        track(e)
        // Tracking first makes the hit match the click point; a click with no part under it is not
        // passed on.
        if (highlightedComponent != null) this@MouseAwareTreeCellRendererPanel.mouseClicked(e)
      }
    }
    tree.addMouseListener(listener)
    tree.addMouseMotionListener(listener)
  }

  private fun track(e: MouseEvent?) {
    // Both a mouse exit (null event) and a point off every row give -1.
    val row = e?.let { tree.getRowForLocation(it.x, it.y) } ?: -1
    var hit: JComponent? = null
    if (row >= 0) {
      val bounds = tree.getRowBounds(row)
      val path = tree.getPathForRow(row)
      // Lays the renderer out for that row, so its parts' bounds match what was painted.
      val component = getTreeCellRendererComponent(tree, path.lastPathComponent, tree.isRowSelected(row), tree.isExpanded(row),
                                                   tree.model.isLeaf(path.lastPathComponent), row, false)
      // The renderer takes the row's size, so its parts are laid out as they were when painted.
      component.setBounds(0, 0, bounds.width, bounds.height)
      component.doLayout()
      // The mouse point relative to the row's top-left corner, which is where the renderer's
      // origin sits.
      val point = Point(e!!.x - bounds.x, e.y - bounds.y)
      // A part's bounds are in its parent's coordinates, so the point is converted to the parent.
      // Hidden parts are skipped, and the first part that matches wins.
      hit = getHighlightables().firstOrNull { it.isVisible && it.bounds.contains(SwingUtilities.convertPoint(component, point, it.parent)) }
    }
    // Identity compare; the tree is repainted only when the row or the part under the mouse
    // changes.
    if (row != highlightedRow || hit !== highlightedComponent) {
      highlightedRow = row
      highlightedComponent = hit
      tree.repaint()
    }
  }

  abstract override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean,
                                                     row: Int, hasFocus: Boolean): Component

  /** A click on the tree while the mouse is over one of [getHighlightables]. */
  open fun mouseClicked(event: MouseEvent) {}

  /** The parts of the renderer that react to the mouse. */
  open fun getHighlightables(): Array<JComponent> = emptyArray()
}
