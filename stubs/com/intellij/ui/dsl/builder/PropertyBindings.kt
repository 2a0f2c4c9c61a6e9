// Stand-in for the host platform's UI DSL pieces bound to observable properties: combo boxes, placeholders, labels.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import java.awt.BorderLayout
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.text.JTextComponent

class IntelliJSpacingConfiguration {
  val horizontalSmallGap: Int = 6
}

/** A spot in a row whose component can be swapped. */
class Placeholder internal constructor(private val panel: JPanel) {
  fun setComponent(component: JComponent?) {
    panel.removeAll()
    component?.let { panel.add(it, BorderLayout.CENTER) }
    panel.revalidate()
  }
}

/** The combo box shows [property] and sets it on each choice. */
@Suppress("UNCHECKED_CAST")
fun <T, C : JComboBox<T>> Cell<C>.bindItem(property: ObservableMutableProperty<T>): Cell<C> = apply {
  component.selectedItem = property.get()
  component.addActionListener { (component.selectedItem as T?)?.let { if (it != property.get()) property.set(it) } }
  property.afterChange { if (component.selectedItem != it) component.selectedItem = it }
}

fun <T : JTextComponent> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> = apply {
  component.text = property.get()
  component.document.addDocumentListener(object : javax.swing.event.DocumentListener {
    override fun insertUpdate(e: javax.swing.event.DocumentEvent) = update()
    override fun removeUpdate(e: javax.swing.event.DocumentEvent) = update()
    override fun changedUpdate(e: javax.swing.event.DocumentEvent) = update()
    private fun update() {
      if (component.text != property.get()) property.set(component.text)
    }
  })
  property.afterChange { if (component.text != it) component.text = it }
}

fun <T : JLabel> Cell<T>.bindText(property: ObservableProperty<String>): Cell<T> = apply {
  component.text = property.get()
  property.afterChange { component.text = it }
}

fun <T : javax.swing.JTextField> Cell<T>.columns(columns: Int): Cell<T> = apply { component.columns = columns }
