// Stand-in for the host platform's inline banner: a Swing panel with the message and an optional close button.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

open class InlineBanner(text: String, val status: EditorNotificationPanel.Status) : JPanel(BorderLayout()) {
  private val closeButton = JButton("x")

  init {
    add(JLabel("<html>$text</html>"), BorderLayout.CENTER)
    add(closeButton, BorderLayout.EAST)
    closeButton.addActionListener { isVisible = false }
  }

  fun showCloseButton(visible: Boolean): InlineBanner = apply { closeButton.isVisible = visible }

  fun withPreferredWidth(width: Int): InlineBanner = apply { preferredSize = Dimension(width, preferredSize.height) }

  fun withMinimumWidth(width: Int): InlineBanner = apply { minimumSize = Dimension(width, minimumSize.height) }
}
