// Stand-in for the host platform's point anchored on a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

class AnchoredPoint(val anchor: Anchor, val component: Component) {
  enum class Anchor { TOP_LEFT, TOP, TOP_RIGHT, LEFT, CENTER, RIGHT, BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT }

  /**
   * The anchor's point on the screen, or null while the component is not on the screen.
   */
  fun getScreenPoint(): Point? {
    if (!component.isShowing) return null
    val origin = component.locationOnScreen
    val x = when (anchor) {
      Anchor.TOP_LEFT, Anchor.LEFT, Anchor.BOTTOM_LEFT -> 0
      Anchor.TOP, Anchor.CENTER, Anchor.BOTTOM -> component.width / 2
      else -> component.width
    }
    val y = when (anchor) {
      Anchor.TOP_LEFT, Anchor.TOP, Anchor.TOP_RIGHT -> 0
      Anchor.LEFT, Anchor.CENTER, Anchor.RIGHT -> component.height / 2
      else -> component.height
    }
    return Point(origin.x + x, origin.y + y)
  }
}
