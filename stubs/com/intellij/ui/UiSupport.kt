// Stand-in for the host platform's small Swing helpers: client properties, colours, hyperlink label, icons, splitter, list renderers.
package com.intellij.ui

import com.intellij.openapi.util.IconLoader
import java.awt.Color
import java.awt.Component
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JSplitPane
import javax.swing.ListCellRenderer
import javax.swing.UIManager
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

object ClientProperty {
  @JvmStatic
  fun put(component: JComponent, key: Any, value: Any?) = component.putClientProperty(key, value)
}

object ColorUtil {
  @JvmStatic
  fun toHex(color: Color): String = String.format("%02x%02x%02x", color.red, color.green, color.blue)
}

open class JBColor(rgb: Int, dark: Int) : Color(rgb) {
  companion object {
    @JvmField val RED: Color = Color.RED
    @JvmField val GRAY: Color = Color.GRAY
    @JvmField val GREEN: Color = Color(0x3C9A3C)
    @JvmField val YELLOW: Color = Color(0xC9A400)

    /** The look-and-feel colour [key], or [default] when it has none. */
    @JvmStatic
    fun namedColor(key: String, default: Color): Color = UIManager.getColor(key) ?: default
  }
}

/** A label that tells its listeners when it is clicked. */
open class HyperlinkLabel(text: String = "") : JLabel("<html><a href=''>$text</a></html>") {
  private val listeners = mutableListOf<HyperlinkListener>()

  init {
    addMouseListener(object : java.awt.event.MouseAdapter() {
      override fun mouseClicked(e: java.awt.event.MouseEvent) = doClick()
    })
  }

  fun addHyperlinkListener(listener: HyperlinkListener) {
    listeners.add(listener)
  }

  fun doClick() = listeners.toList().forEach { it.hyperlinkUpdate(HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null)) }
}

class IconManager private constructor() {
  fun loadRasterizedIcon(path: String, classLoader: ClassLoader, cacheKey: Int, flags: Int): Icon = IconLoader.getIcon("/$path", IconManager::class.java)

  companion object {
    private val INSTANCE = IconManager()

    @JvmStatic
    fun getInstance(): IconManager = INSTANCE
  }
}

/** A split pane with a thin divider; [vertical] puts the components one above the other. */
open class OnePixelSplitter(vertical: Boolean = false, proportion: Float = 0.5f) :
  JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
  init {
    dividerSize = 1
    resizeWeight = proportion.toDouble()
  }

  var firstComponent: JComponent
    get() = getLeftComponent() as JComponent
    set(value) = setLeftComponent(value)

  var secondComponent: JComponent
    get() = getRightComponent() as JComponent
    set(value) = setRightComponent(value)
}

object SimpleListCellRenderer {
  /** Shows each item as [text] gives it, or [nullText] for none. */
  @JvmStatic
  fun <T> create(nullText: String, text: (T) -> String?): ListCellRenderer<T?> {
    val delegate = javax.swing.DefaultListCellRenderer()
    return ListCellRenderer { list: JList<out T?>, value: T?, index: Int, selected: Boolean, focused: Boolean ->
      delegate.getListCellRendererComponent(list, value?.let(text) ?: nullText, index, selected, focused) as Component
    }
  }
}
