// Stand-in for the host platform's splitters: a JSplitPane with a proportion and two components.
package com.intellij.ui

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane

open class JBSplitter @JvmOverloads constructor(vertical: Boolean = false, proportion: Float = 0.5f) : JPanel(BorderLayout()) {
  constructor(proportion: Float) : this(false, proportion)

  private val split = JSplitPane(if (vertical) JSplitPane.VERTICAL_SPLIT else JSplitPane.HORIZONTAL_SPLIT, true).apply {
    resizeWeight = proportion.toDouble()
    border = null
    dividerSize = 3
  }

  init {
    add(split, BorderLayout.CENTER)
  }

  var proportion: Float = proportion
    set(value) {
      field = value
      split.resizeWeight = value.toDouble()
      split.setDividerLocation(value.toDouble())
    }

  var firstComponent: JComponent?
    get() = split.leftComponent as JComponent?
    set(value) {
      split.leftComponent = value
    }

  var secondComponent: JComponent
    get() = split.rightComponent as JComponent
    set(value) {
      split.rightComponent = value
    }

  /**
   * JSplitPane places a divider by fraction against its current size, so the proportion is applied
   * at the first layout that has a width.
   */
  override fun doLayout() {
    super.doLayout()
    if (!laidOut && width > 0) {
      laidOut = true
      split.setDividerLocation(proportion.toDouble())
    }
  }

  private var laidOut = false
}
