// Stand-in for the host platform's list cell renderer builders: a text and an icon per item.
package com.intellij.ui.dsl.listCellRenderer

import javax.swing.DefaultListCellRenderer
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer

class LcrRow<T>(val value: T) {
  internal var text: String? = null
  internal var icon: Icon? = null

  fun text(text: String) {
    this.text = text
  }

  fun icon(icon: Icon) {
    this.icon = icon
  }
}

fun <T> listCellRenderer(init: LcrRow<T>.() -> Unit): ListCellRenderer<T> {
  val delegate = DefaultListCellRenderer()
  return ListCellRenderer { list: JList<out T>, value: T, index: Int, selected: Boolean, focused: Boolean ->
    val row = LcrRow(value).apply { if (value != null) init() }
    (delegate.getListCellRendererComponent(list, row.text ?: "", index, selected, focused) as JLabel).also { it.icon = row.icon }
  }
}

fun <T> textListCellRenderer(nullValue: String? = "", textExtractor: (T) -> String?): ListCellRenderer<T?> =
  listCellRenderer { text(value?.let(textExtractor) ?: nullValue ?: "") }
