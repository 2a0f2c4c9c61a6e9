// Stand-in for the host platform's actions that draw their own toolbar component.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.Key
import javax.swing.JComponent

interface CustomComponentAction {
  fun createCustomComponent(presentation: Presentation, place: String): JComponent

  companion object {
    @JvmField
    val COMPONENT_KEY: Key<JComponent> = Key.create("customComponent")
  }
}
