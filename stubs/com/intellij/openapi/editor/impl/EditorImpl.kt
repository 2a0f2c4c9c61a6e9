// Stand-in for the host platform's editor implementation: shows its document and caret in a Swing text area.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorHighlighter
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.JComponent
import javax.swing.JTextArea
import javax.swing.SwingUtilities

class EditorImpl(
  override val document: Document,
  override val project: Project?,
  override val highlighter: EditorHighlighter? = null,
  override val editorKind: EditorKind = EditorKind.MAIN_EDITOR,
) : UserDataHolderBase(), Editor, Disposable {
  private val textArea = JTextArea(document.text).apply { isEditable = false }

  /** Kept within the document as it changes; shown as the text area's caret. */
  override val caretModel: CaretModel = object : CaretModel {
    @Volatile
    override var offset: Int = 0
      private set

    override fun moveToOffset(offset: Int) {
      this.offset = offset.coerceIn(0, document.textLength)
      val shown = this.offset
      SwingUtilities.invokeLater { textArea.caretPosition = shown.coerceAtMost(textArea.document.length) }
    }
  }

  override val contentComponent: JComponent get() = textArea
  override var isDisposed: Boolean = false
    private set

  init {
    document.addDocumentListener { changed ->
      caretModel.moveToOffset(caretModel.offset)
      SwingUtilities.invokeLater { textArea.text = changed.text }
    }
  }

  override fun dispose() {
    isDisposed = true
  }
}
