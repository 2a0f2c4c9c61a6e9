// Stand-in for the host platform's point relative to a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

class RelativePoint(val component: Component, val point: Point) {
  companion object {
    /** A point on the screen, relative to no component. */
    @JvmStatic
    fun fromScreen(screenPoint: Point): RelativePoint = RelativePoint(javax.swing.JPanel(), screenPoint)

    @JvmStatic
    fun getCenterOf(component: Component): RelativePoint = RelativePoint(component, Point(component.width / 2, component.height / 2))
  }
}
