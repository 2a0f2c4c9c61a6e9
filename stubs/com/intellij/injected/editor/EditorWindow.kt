// Stand-in for the host platform's editor of injected language fragments: a window on a piece of a host document.
package com.intellij.injected.editor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor

interface DocumentWindow : Document {
  fun hostToInjected(hostOffset: Int): Int
}

interface EditorWindow : Editor {
  override val document: DocumentWindow
}
