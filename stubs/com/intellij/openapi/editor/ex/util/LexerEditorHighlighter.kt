// Stand-in for the host platform's lexer-based highlighter: colours text by the tokens its lexer finds.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorHighlighter
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange

/** [lexer] splits a text into consecutive tokens, each with the key of its colours in [scheme]. */
class LexerEditorHighlighter(
  private val lexer: (CharSequence) -> List<kotlin.Pair<TextRange, TextAttributesKey>>,
  private val scheme: EditorColorsScheme,
) : EditorHighlighter {
  /**
   * The attributes of [text] as if it stood at [offset] of [document]: the tokens of the text so
   * formed that cover it, cut to it, in document offsets.
   */
  fun getAttributesFor(document: Document, offset: Int, text: CharSequence): List<Pair<TextRange, TextAttributes>> {
    val full = document.text.substring(0, offset) + text + document.text.substring(offset)
    val covered = TextRange(offset, offset + text.length)
    return lexer(full).mapNotNull { (range, key) ->
      val part = range.intersection(covered).takeIf { !it.isEmpty } ?: return@mapNotNull null
      Pair(part, scheme.getAttributes(key) ?: TextAttributes())
    }
  }
}
