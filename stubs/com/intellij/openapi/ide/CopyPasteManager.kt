// Stand-in for the host platform's clipboard: the system clipboard, or an in-memory one without a display.
package com.intellij.openapi.ide

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Transferable

class CopyPasteManager {
  @Volatile
  private var headlessContents: Transferable? = null

  fun setContents(content: Transferable) {
    if (GraphicsEnvironment.isHeadless()) headlessContents = content
    else Toolkit.getDefaultToolkit().systemClipboard.setContents(content, null)
  }

  fun getContents(): Transferable? =
    if (GraphicsEnvironment.isHeadless()) headlessContents else Toolkit.getDefaultToolkit().systemClipboard.getContents(null)

  companion object {
    private val INSTANCE = CopyPasteManager()

    @JvmStatic
    fun getInstance(): CopyPasteManager = INSTANCE
  }
}
