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

open class JBLabel @JvmOverloads constructor(text: String? = "", icon: javax.swing.Icon? = null) : JLabel(text, icon, LEADING)

open class JBList<E>(model: javax.swing.ListModel<E>) : javax.swing.JList<E>(model)
