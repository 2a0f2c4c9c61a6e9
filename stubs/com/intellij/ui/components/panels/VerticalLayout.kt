// Stand-in for the host platform's layout that stacks components with a gap.
package com.intellij.ui.components.panels

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

class VerticalLayout(private val gap: Int) : LayoutManager {
  /**
   * Names are ignored, so all components stack from the top, unlike the platform's layout, which
   * groups them by TOP, CENTER and BOTTOM.
   */
  override fun addLayoutComponent(name: String?, comp: Component?) = Unit
  override fun removeLayoutComponent(comp: Component?) = Unit

  override fun preferredLayoutSize(parent: Container): Dimension {
    val visible = parent.components.filter { it.isVisible }
    val insets = parent.insets
    return Dimension((visible.maxOfOrNull { it.preferredSize.width } ?: 0) + insets.left + insets.right,
                     visible.sumOf { it.preferredSize.height } + gap * (visible.size - 1).coerceAtLeast(0) + insets.top + insets.bottom)
  }

  override fun minimumLayoutSize(parent: Container): Dimension = preferredLayoutSize(parent)

  override fun layoutContainer(parent: Container) {
    val insets = parent.insets
    var y = insets.top
    for (c in parent.components.filter { it.isVisible }) {
      c.setBounds(insets.left, y, parent.width - insets.left - insets.right, c.preferredSize.height)
      y += c.preferredSize.height + gap
    }
  }
}
