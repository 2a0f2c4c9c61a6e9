// Stand-in for the host platform's editor helpers: the editor font is the monospaced one.
package com.intellij.openapi.editor.ex.util

import java.awt.Font

object EditorUtil {
  @JvmStatic
  fun getEditorFont(): Font = Font(Font.MONOSPACED, Font.PLAIN, 13)
}
