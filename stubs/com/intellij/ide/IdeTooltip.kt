// Stand-in for the host platform's tooltips: a component shown as a Swing popup next to a point.
package com.intellij.ide

import java.awt.Component
import java.awt.Point
import javax.swing.JComponent
import javax.swing.Popup
import javax.swing.PopupFactory
import javax.swing.SwingUtilities

open class IdeTooltip(val component: Component, val point: Point, val tipComponent: JComponent) {
  internal var popup: Popup? = null

  open fun getShowDelay(): Int = 0
  open fun getDismissDelay(): Int = 0
}

class IdeTooltipManager {
  private var current: IdeTooltip? = null

  /**
   * The now and animationEnabled arguments are ignored here, whereas the platform waits for the
   * show delay unless now is true.
   */
  fun show(tooltip: IdeTooltip, now: Boolean, animationEnabled: Boolean = true): IdeTooltip {
    hideCurrentNow(false)
    if (!tooltip.component.isShowing) return tooltip
    val p = Point(tooltip.point).also { SwingUtilities.convertPointToScreen(it, tooltip.component) }
    tooltip.popup = PopupFactory.getSharedInstance().getPopup(tooltip.component, tooltip.tipComponent, p.x + 12, p.y + 12).also { it.show() }
    current = tooltip
    return tooltip
  }

  fun hideCurrentNow(animationEnabled: Boolean) {
    current?.popup?.hide()
    current = null
  }

  fun hide(tooltip: IdeTooltip?) {
    if (tooltip != null && tooltip === current) hideCurrentNow(false)
  }

  companion object {
    private val INSTANCE = IdeTooltipManager()

    @JvmStatic
    fun getInstance(): IdeTooltipManager = INSTANCE
  }
}
