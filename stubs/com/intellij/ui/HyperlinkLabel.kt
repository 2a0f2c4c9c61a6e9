// Stand-in for the host platform's link label: an underlined label that tells its listeners when clicked.
package com.intellij.ui

import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

open class HyperlinkLabel(text: String = "") : JLabel("<html><u>$text</u></html>") {
  private val listeners = ArrayList<HyperlinkListener>()

  init {
    foreground = java.awt.Color(0x2470B3)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (isEnabled) doClick()
      }
    })
  }

  fun addHyperlinkListener(listener: HyperlinkListener) {
    listeners.add(listener)
  }

  fun doClick() {
    val event = HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null)
    listeners.toList().forEach { it.hyperlinkUpdate(event) }
  }
}
