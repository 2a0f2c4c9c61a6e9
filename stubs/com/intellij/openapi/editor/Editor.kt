// Stand-in for the host platform's text editor: a document shown in a Swing text area, with its caret, kind and colours.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import javax.swing.JComponent

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val isDisposed: Boolean
  val contentComponent: JComponent
  /** A caret kept with the editor, for editors that show none of their own. */
  val caretModel: CaretModel
    get() = getUserData(CARET_KEY) ?: object : CaretModel {
      @Volatile
      override var offset: Int = 0

      override fun moveToOffset(offset: Int) {
        this.offset = offset.coerceIn(0, document.textLength)
      }
    }.also { putUserData(CARET_KEY, it) }
  val editorKind: EditorKind get() = EditorKind.MAIN_EDITOR
  /** Colours the document's tokens; null when no lexer is known for it. */
  val highlighter: EditorHighlighter? get() = null
  /**
   * Always the light default; the host's follows the global scheme of the theme.
   */
  val colorsScheme: EditorColorsScheme get() = EditorColorsScheme.DEFAULT
}

private val CARET_KEY = com.intellij.openapi.util.Key.create<CaretModel>("Editor.caretModel")

enum class EditorKind { UNTYPED, MAIN_EDITOR, CONSOLE, PREVIEW, DIFF }

/** The caret of an editor. */
interface CaretModel {
  val offset: Int
  fun moveToOffset(offset: Int)
}

/** Gives the attributes of the document's text. */
interface EditorHighlighter

object HighlighterColors {
  @JvmField val TEXT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("TEXT")
}
