// Stand-in for the host platform's horizontal layout: LEFT components from the left, RIGHT ones at the right end.
package com.intellij.ui.components.panels

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager2

class HorizontalLayout(private val gap: Int) : LayoutManager2 {
  private val right = mutableSetOf<Component>()

  override fun addLayoutComponent(comp: Component, constraints: Any?) {
    // Only RIGHT is told apart here, so any other constraint puts a component in the left group;
    // the host platform's layout also has a centre group.
    if (constraints == RIGHT) right.add(comp)
  }

  override fun addLayoutComponent(name: String?, comp: Component) {}
  override fun removeLayoutComponent(comp: Component) {
    right.remove(comp)
  }

  override fun preferredLayoutSize(parent: Container): Dimension {
    val sizes = parent.components.filter { it.isVisible }.map { it.preferredSize }
    val insets = parent.insets
    return Dimension(sizes.sumOf { it.width } + gap * (sizes.size - 1).coerceAtLeast(0) + insets.left + insets.right,
                     (sizes.maxOfOrNull { it.height } ?: 0) + insets.top + insets.bottom)
  }

  override fun minimumLayoutSize(parent: Container): Dimension = preferredLayoutSize(parent)
  override fun maximumLayoutSize(target: Container): Dimension = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
  override fun getLayoutAlignmentX(target: Container): Float = 0f
  override fun getLayoutAlignmentY(target: Container): Float = 0.5f
  override fun invalidateLayout(target: Container) {}

  override fun layoutContainer(parent: Container) {
    val insets = parent.insets
    val height = parent.height - insets.top - insets.bottom
    var left = insets.left
    var rightEdge = parent.width - insets.right
    for (c in parent.components.filter { it.isVisible }) {
      val size = c.preferredSize
      if (c in right) {
        rightEdge -= size.width
        c.setBounds(rightEdge, insets.top, size.width, height)
        rightEdge -= gap
      }
      else {
        c.setBounds(left, insets.top, size.width, height)
        left += size.width + gap
      }
    }
  }

  companion object {
    const val LEFT: String = BorderLayout.WEST
    const val RIGHT: String = BorderLayout.EAST
  }
}
