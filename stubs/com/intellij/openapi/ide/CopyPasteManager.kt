// Stand-in for the host platform's clipboard: the system clipboard, or a held copy where there is none.
package com.intellij.openapi.ide

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
  private var held: Transferable? = null

  @set:JvmName("assignContents")
  var contents: Transferable?
    get() = if (GraphicsEnvironment.isHeadless()) held else Toolkit.getDefaultToolkit().systemClipboard.getContents(null)
    set(value) {
      held = value
      if (!GraphicsEnvironment.isHeadless() && value != null) Toolkit.getDefaultToolkit().systemClipboard.setContents(value, null)
    }

  fun setContents(content: Transferable) {
    contents = content
  }

  companion object {
    private val INSTANCE = CopyPasteManager()

    @JvmStatic
    fun getInstance(): CopyPasteManager = INSTANCE
  }
}
