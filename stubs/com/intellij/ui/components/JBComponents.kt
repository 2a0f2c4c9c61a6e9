// Stand-in for the host platform's Swing component subclasses.
package com.intellij.ui.components

import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JRadioButton
import javax.swing.JTextField

open class JBCheckBox @JvmOverloads constructor(text: String? = null, selected: Boolean = false) : JCheckBox(text, selected)

open class JBRadioButton @JvmOverloads constructor(text: String? = null, selected: Boolean = false) : JRadioButton(text, selected)

open class JBTextField @JvmOverloads constructor(text: String? = null, columns: Int = 0) : JTextField(text, columns) {
  val emptyText: com.intellij.util.ui.StatusText = com.intellij.util.ui.StatusText()
}

open class JBLabel @JvmOverloads constructor(text: String? = "", icon: javax.swing.Icon? = null) : JLabel(text, icon, LEADING) {
  constructor(icon: javax.swing.Icon) : this("", icon)

  constructor(text: String?, style: com.intellij.util.ui.UIUtil.ComponentStyle) : this(text) {
    // SMALL and MINI both shrink the font by the same two points here, and other styles keep it,
    // while the host platform gives each style its own size.
    if (style == com.intellij.util.ui.UIUtil.ComponentStyle.SMALL || style == com.intellij.util.ui.UIUtil.ComponentStyle.MINI) font = font.deriveFont(font.size2D - 2f)
  }
}

/** A text field with a "..." button that picks a file with the host's chooser. */
class TextFieldWithBrowseButton(private val project: com.intellij.openapi.project.Project?,
                                private val descriptor: com.intellij.openapi.fileChooser.FileChooserDescriptor) : javax.swing.JPanel(java.awt.BorderLayout()) {
  val textField: JBTextField = JBTextField()
  var text: String
    get() = textField.text
    set(value) {
      textField.text = value
    }

  init {
    add(textField, java.awt.BorderLayout.CENTER)
    add(javax.swing.JButton("...").apply {
      addActionListener { com.intellij.openapi.fileChooser.FileChooser.chooseFile(descriptor, project, null)?.let { this@TextFieldWithBrowseButton.text = it.path } }
    }, java.awt.BorderLayout.EAST)
  }
}

fun textFieldWithBrowseButton(project: com.intellij.openapi.project.Project?,
                              descriptor: com.intellij.openapi.fileChooser.FileChooserDescriptor): TextFieldWithBrowseButton =
  TextFieldWithBrowseButton(project, descriptor)
