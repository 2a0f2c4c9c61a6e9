// Stand-in for the host platform's editor colour schemes manager: one scheme from the Swing look and feel.
package com.intellij.openapi.editor.colors

import java.awt.Color
import javax.swing.UIManager

class EditorColorsManager {
  /**
   * Fixed once and without keyed colours, unlike the host's theme-driven scheme.
   */
  val globalScheme: EditorColorsScheme =
    EditorColorsScheme(UIManager.getColor("TextArea.foreground") ?: Color.BLACK, UIManager.getColor("TextArea.background") ?: Color.WHITE)

  companion object {
    private val instance = EditorColorsManager()

    @JvmStatic
    fun getInstance(): EditorColorsManager = instance
  }
}
