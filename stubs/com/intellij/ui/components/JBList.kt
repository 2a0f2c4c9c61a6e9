// Stand-in for the host platform's list, panel with empty text, viewport and magnification hook.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import java.awt.LayoutManager
import java.awt.Point
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JViewport
import javax.swing.ListModel

open class JBList<E>(model: ListModel<E>) : JList<E>(model) {
  val emptyText: StatusText = StatusText(this)

  /** Shows clipped rows in full on hover; here it only keeps the flag. */
  val expandableItemsHandler: ExpandableItemsHandler = ExpandableItemsHandler()

  class ExpandableItemsHandler {
    var isEnabled: Boolean = true
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (model.size == 0) emptyText.paint(this, g)
  }
}

open class JBPanelWithEmptyText(layout: LayoutManager) : JPanel(layout) {
  val emptyText: StatusText = StatusText(this)

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (componentCount == 0) emptyText.paint(this, g)
  }
}

open class JBViewport : JViewport() {
  open fun getMagnificator(): Magnificator? = null
}

/** Zooms a view in answer to a touchpad gesture. */
interface Magnificator {
  fun magnify(scale: Double, at: Point): Point
  fun magnificationStarted(at: Point) {}
  fun magnificationFinished(magnification: Double) {}
  fun magnify(magnification: Double) {}

  companion object {
    const val CLIENT_PROPERTY_KEY: String = "JComponent.Magnificator"
  }
}
