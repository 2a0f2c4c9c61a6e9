// Stand-in for the host platform's combo box, message types and client-property user data of Swing components.
package com.intellij.openapi.ui

import com.intellij.openapi.util.Key
import javax.swing.JComboBox
import javax.swing.JComponent

open class ComboBox<E>(items: Array<E>) : JComboBox<E>(items) {
  @Suppress("UNCHECKED_CAST")
  val item: E get() = selectedItem as E
}

enum class MessageType { INFO, WARNING, ERROR }

fun <T> JComponent.putUserData(key: Key<T>, data: T?) = putClientProperty(key, data)

object UiUtils {
  @JvmStatic
  fun <T> putUserData(component: JComponent, key: Key<T>, data: T?) = component.putClientProperty(key, data)
}
