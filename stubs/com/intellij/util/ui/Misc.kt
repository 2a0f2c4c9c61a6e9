// Stand-in for the host platform's small UI helpers: Swing-thread checks, empty icons, named colours, empty texts, scale updates.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.UIManager

object EDT {
  @JvmStatic
  fun isCurrentThreadEdt(): Boolean = SwingUtilities.isEventDispatchThread()

  @JvmStatic
  fun assertIsEdt() {
    check(SwingUtilities.isEventDispatchThread()) { "Access is allowed from the Swing thread only" }
  }
}

class EmptyIcon private constructor(private val w: Int, private val h: Int) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) = Unit
  override fun getIconWidth(): Int = w
  override fun getIconHeight(): Int = h

  companion object {
    @JvmField val ICON_16: EmptyIcon = EmptyIcon(16, 16)
    @JvmStatic fun create(size: Int): EmptyIcon = EmptyIcon(size, size)
  }
}

object NamedColorUtil {
  @JvmStatic fun getBoundsColor(): Color = UIManager.getColor("Separator.foreground") ?: Color(0xD1D1D1)
  @JvmStatic fun getErrorForeground(): Color = Color(0xC7222D)
  @JvmStatic fun getListSelectionForeground(focused: Boolean): Color = UIManager.getColor("List.selectionForeground") ?: Color.WHITE
}

/** The text a component shows while it has nothing to show. */
open class StatusText(private val owner: JComponent? = null) {
  var text: String = getDefaultEmptyText()
    set(value) {
      field = value
      owner?.repaint()
    }

  fun setText(text: String): StatusText = apply { this.text = text }

  fun appendText(text: String): StatusText = apply { this.text += text }

  fun clear(): StatusText = apply { text = "" }

  /** Draws the text centred near the top of [owner]. */
  fun paint(owner: Component, g: Graphics) {
    if (text.isEmpty()) return
    g.color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY
    val metrics = g.fontMetrics
    g.drawString(text, (owner.width - metrics.stringWidth(text)) / 2, 20 + metrics.ascent)
  }

  companion object {
    @JvmStatic
    fun getDefaultEmptyText(): String = "Nothing to show"
  }
}

/** Tells when the UI scale changed since the last call; here it never does. */
class UpdateScaleHelper {
  /**
   * Always false here, unlike the platform helper, which updates the component's UI and returns
   * true after a scale change.
   */
  fun saveScaleAndUpdateUIIfChanged(component: JComponent): Boolean = false
}
