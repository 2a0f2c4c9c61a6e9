// Stand-in for the host platform's editor implementation: shows its document in a Swing text area.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.JComponent
import javax.swing.JTextArea
import javax.swing.SwingUtilities

class EditorImpl(override val document: Document, override val project: Project?) : UserDataHolderBase(), Editor, Disposable {
  private val textArea = JTextArea(document.text).apply { isEditable = false }

  override val contentComponent: JComponent get() = textArea
  override var isDisposed: Boolean = false
    private set

  init {
    document.addDocumentListener { changed -> SwingUtilities.invokeLater { textArea.text = changed.text } }
  }

  override fun dispose() {
    isDisposed = true
  }
}
