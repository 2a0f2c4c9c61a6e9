// Stand-in for the host platform's Swing look helpers: fonts, borders and label colours.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Font
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object JBFont {
  @JvmStatic
  fun small(): Font = (UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 12)).let { it.deriveFont(it.size2D - 2f) }
}

object JBUI {
  @JvmStatic
  fun getInt(key: String, defaultValue: Int): Int = javax.swing.UIManager.get(key) as? Int ?: defaultValue

  /**
   * Returns the value unchanged here, unlike the platform, which multiplies it by the current UI
   * scale factor.
   */
  @JvmStatic
  fun scale(value: Int): Int = value

  @JvmStatic
  fun emptyInsets(): java.awt.Insets = java.awt.Insets(0, 0, 0, 0)

  object Borders {
    @JvmStatic
    fun emptyLeft(offset: Int): Border = EmptyBorder(0, offset, 0, 0)

    @JvmStatic
    fun emptyTop(offset: Int): Border = EmptyBorder(offset, 0, 0, 0)

    @JvmStatic
    fun emptyRight(offset: Int): Border = EmptyBorder(0, 0, 0, offset)

    @JvmStatic
    fun compound(outside: Border?, inside: Border?): Border = javax.swing.BorderFactory.createCompoundBorder(outside, inside)

    @JvmStatic
    fun empty(): Border = EmptyBorder(0, 0, 0, 0)

    @JvmStatic
    fun empty(offset: Int): Border = EmptyBorder(offset, offset, offset, offset)

    @JvmStatic
    fun empty(topAndBottom: Int, leftAndRight: Int): Border = EmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)

    @JvmStatic
    fun emptyBottom(offset: Int): Border = EmptyBorder(0, 0, offset, 0)

    @JvmStatic
    fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = EmptyBorder(top, left, bottom, right)

    @JvmStatic
    fun customLine(color: Color, thickness: Int): Border = javax.swing.BorderFactory.createLineBorder(color, thickness)

    @JvmStatic
    fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border =
      javax.swing.BorderFactory.createMatteBorder(top, left, bottom, right, color)
  }

  /**
   * These colours, keys and insets are fixed values here, unlike the platform, which reads them
   * from the current look-and-feel theme.
   */
  object CurrentTheme {
    object Link {
      object Foreground {
        @JvmField val ENABLED: Color = Color(0x2470B3)
      }
    }

    object Tree {
      @JvmStatic
      fun rowHeightKey(): String = "Tree.rowHeight"
    }

    object Editor {
      @JvmField val BORDER_COLOR: Color = Color(0xEBECF0)
    }

    object Toolbar {
      @JvmStatic
      fun horizontalToolbarInsets(): java.awt.Insets? = java.awt.Insets(2, 4, 2, 4)
    }
  }
}

object UIUtil {
  /** A key press that types a character (no modifier other than shift). */
  @JvmStatic
  fun isReallyTypedEvent(e: java.awt.event.KeyEvent): Boolean {
    val c = e.keyChar
    return e.id == java.awt.event.KeyEvent.KEY_TYPED && c != java.awt.event.KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c) &&
           !e.isControlDown && !e.isMetaDown && !e.isAltDown
  }

  @JvmStatic
  fun <T : java.awt.Component> findComponentsOfType(parent: javax.swing.JComponent?, cls: Class<T>): List<T> =
    com.intellij.ui.ComponentUtil.findComponentsOfType(parent, cls)

  /** [root] and its descendants, through the children of each container. */
  @JvmStatic
  fun uiTraverser(root: java.awt.Component?): com.intellij.util.containers.JBTreeTraverser<java.awt.Component> =
    com.intellij.util.containers.JBTreeTraverser<java.awt.Component> { (it as? java.awt.Container)?.components?.toList() ?: emptyList() }.withRoot(root)

  enum class ComponentStyle { LARGE, REGULAR, SMALL, MINI }
  enum class FontSize { NORMAL, SMALL, MINI }

  @JvmStatic
  fun getTreeBackground(selected: Boolean, focused: Boolean): Color = when {
    selected && focused -> UIManager.getColor("Tree.selectionBackground") ?: Color(0x2675BF)
    selected -> UIManager.getColor("Tree.selectionInactiveBackground") ?: Color(0xD5D5D5)
    else -> UIManager.getColor("Tree.background") ?: Color.WHITE
  }

  @JvmStatic
  fun getLabelForeground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK

  @JvmStatic
  fun getLabelDisabledForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY

  @JvmStatic
  fun getLabelFont(size: FontSize = FontSize.NORMAL): java.awt.Font {
    val font = UIManager.getFont("Label.font") ?: java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 13)
    return when (size) { FontSize.NORMAL -> font; FontSize.SMALL -> font.deriveFont(font.size2D - 2); FontSize.MINI -> font.deriveFont(font.size2D - 4) }
  }

  @JvmStatic
  fun getLabelInfoForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY

  /** Runs [runnable] now on the Swing thread, else later on it. */
  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) {
    if (javax.swing.SwingUtilities.isEventDispatchThread()) runnable.run() else javax.swing.SwingUtilities.invokeLater(runnable)
  }
}
