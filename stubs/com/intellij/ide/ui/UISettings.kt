// Stand-in for the host platform's UI settings: text antialiasing on.
package com.intellij.ide.ui

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

class UISettings {
  companion object {
    @JvmStatic
    fun setupAntialiasing(g: Graphics) {
      (g as? Graphics2D)?.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    }
  }
}
