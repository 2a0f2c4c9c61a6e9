// Stand-in for the host platform's renderer colours of lists, trees and tables.
package com.intellij.ui.render

import java.awt.Color
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.UIManager

/**
 * Colours come from the component's own properties, with fixed fallbacks for null;
 * getHoverBackground gives null for every component.
 */
object RenderingUtil {
  @JvmField val FOCUSABLE_SIBLING: com.intellij.openapi.util.Key<JComponent> = com.intellij.openapi.util.Key.create("FOCUSABLE_SIBLING")

  @JvmStatic
  fun getBackground(component: JComponent, selected: Boolean): Color = when (component) {
    is JTable -> if (selected) component.selectionBackground else component.background
    is JList<*> -> if (selected) component.selectionBackground else component.background
    is JTree -> if (selected) UIManager.getColor("Tree.selectionBackground") ?: Color(0x3875D6) else component.background
    else -> component.background
  } ?: Color.WHITE

  @JvmStatic
  fun getForeground(component: JComponent, selected: Boolean): Color = when (component) {
    is JTable -> if (selected) component.selectionForeground else component.foreground
    is JList<*> -> if (selected) component.selectionForeground else component.foreground
    is JTree -> if (selected) UIManager.getColor("Tree.selectionForeground") ?: Color.WHITE else component.foreground
    else -> component.foreground
  } ?: Color.BLACK

  @JvmStatic
  fun getHoverBackground(component: JComponent): Color? = null
}
