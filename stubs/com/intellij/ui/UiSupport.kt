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

class IconManager private constructor() {
  /**
   * This ignores classLoader, cacheKey and flags and loads through this class, unlike the
   * platform, which uses the given class loader.
   */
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
  constructor(proportion: Float) : this(false, proportion)

  init {
    dividerSize = 1
    resizeWeight = proportion.toDouble()
  }

  /** The first component's share of the space. */
  var proportion: Float
    get() = resizeWeight.toFloat()
    set(value) {
      resizeWeight = value.toDouble()
    }

  var firstComponent: JComponent
    get() = getLeftComponent() as JComponent
    set(value) = setLeftComponent(value)

  var secondComponent: JComponent
    get() = getRightComponent() as JComponent
    set(value) = setRightComponent(value)

  /** A panel, as the host's splitter is: a change inside lays out the panels around it too. */
  override fun isValidateRoot(): Boolean = false

  private var bothShown = true

  /** A part that is shown again gets its share of the space by [proportion], as the host's splitter gives it. */
  override fun doLayout() {
    val shown = leftComponent?.isVisible == true && rightComponent?.isVisible == true
    if (shown && !bothShown && height > 0 && width > 0) setDividerLocation(proportion.toDouble())
    bothShown = shown
    super.doLayout()
  }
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
