// Stand-in for the host platform's search field: a text field with document and focus listeners.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.event.FocusListener
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentListener

open class SearchTextField : JPanel(BorderLayout()) {
  val textEditor: JTextField = JTextField(12)

  init {
    add(textEditor, BorderLayout.CENTER)
  }

  var text: String
    get() = textEditor.text
    set(value) {
      textEditor.text = value
    }

  fun addDocumentListener(listener: DocumentListener) = textEditor.document.addDocumentListener(listener)

  override fun addFocusListener(l: FocusListener?) {
    textEditor.addFocusListener(l)
  }

  override fun requestFocus() = textEditor.requestFocus()

  override fun hasFocus(): Boolean = textEditor.hasFocus()
}
