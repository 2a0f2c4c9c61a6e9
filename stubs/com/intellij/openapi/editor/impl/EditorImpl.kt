// Stand-in for the host platform's editor implementation: shows its document and caret in a Swing text area, where the user edits the text and moves the caret.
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
  /** Set on the Swing thread while the text area takes the document's text or caret, or gives the document the user's edit. */
  private var syncing = false

  @Volatile
  private var caretOffset = 0

  private val textArea = JTextArea(document.text).apply {
    isEditable = this@EditorImpl.document.isWritable
    this.document.addDocumentListener(object : javax.swing.event.DocumentListener {
      override fun insertUpdate(e: javax.swing.event.DocumentEvent) =
        synced { this@EditorImpl.document.insertString(e.offset, e.document.getText(e.offset, e.length)) }

      override fun removeUpdate(e: javax.swing.event.DocumentEvent) =
        synced { this@EditorImpl.document.replaceString(e.offset, e.offset + e.length, "") }

      override fun changedUpdate(e: javax.swing.event.DocumentEvent) = Unit
    })
    addCaretListener { if (!syncing) caretOffset = it.dot }
  }

  /** Runs [change] with its echo from the other side ignored. */
  private fun synced(change: () -> Unit) {
    if (syncing) return
    syncing = true
    try {
      change()
    }
    finally {
      syncing = false
    }
  }

  private fun showCaret() {
    textArea.caretPosition = caretOffset.coerceAtMost(textArea.document.length)
  }

  /** The text area's caret: a click or a key moves it, and a move here is shown there. */
  override val caretModel: CaretModel = object : CaretModel {
    override val offset: Int get() = caretOffset.coerceAtMost(document.textLength)

    override fun moveToOffset(offset: Int) {
      caretOffset = offset.coerceIn(0, document.textLength)
      SwingUtilities.invokeLater { synced { showCaret() } }
    }
  }

  override val contentComponent: JComponent get() = textArea
  override var isDisposed: Boolean = false
    private set

  init {
    document.addDocumentListener { event ->
      val changed = event.document
      // An edit made in the text area is shown there already.
      if (syncing && SwingUtilities.isEventDispatchThread()) return@addDocumentListener
      // Only clamped; the host's caret also shifts with text inserted or removed before it.
      caretOffset = caretOffset.coerceAtMost(changed.textLength)
      SwingUtilities.invokeLater {
        synced {
          textArea.text = changed.text
          showCaret()
        }
      }
    }
  }

  /**
   * Only sets the flag; the document listener stays, while the host's release detaches it.
   */
  override fun dispose() {
    isDisposed = true
  }
}
