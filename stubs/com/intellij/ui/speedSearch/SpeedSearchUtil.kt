// Stand-in for the host platform's speed-search highlighting: nothing is highlighted.
package com.intellij.ui.speedSearch

import com.intellij.ui.SimpleColoredComponent
import javax.swing.JComponent

object SpeedSearchUtil {
  /**
   * Does nothing in this stub; the platform highlights the fragments that match the speed search.
   */
  @JvmStatic
  fun applySpeedSearchHighlighting(speedSearchEnabledComponent: JComponent, coloredComponent: SimpleColoredComponent, mainTextOnly: Boolean,
                                   selected: Boolean) = Unit
}
