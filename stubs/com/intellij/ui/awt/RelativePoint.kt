// Stand-in for the host platform's point relative to a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.SwingUtilities

class RelativePoint(val component: Component, val point: Point) {
  /** Whether [point] is on the screen itself, not in [component]. */
  var isOnScreen: Boolean = false
    private set

  val screenPoint: Point
    get() = point.location.also { if (!isOnScreen) SwingUtilities.convertPointToScreen(it, component) }

  companion object {
    /** A point on the screen, relative to no component. */
    @JvmStatic
    fun fromScreen(screenPoint: Point): RelativePoint = RelativePoint(javax.swing.JPanel(), screenPoint).also { it.isOnScreen = true }

    @JvmStatic
    fun getCenterOf(component: Component): RelativePoint = RelativePoint(component, Point(component.width / 2, component.height / 2))
  }
}
