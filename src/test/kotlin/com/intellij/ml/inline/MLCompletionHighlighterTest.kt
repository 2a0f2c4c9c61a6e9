/*
 * Tests MLCompletionHighlighterUtils.highlight, which splits a suggestion into text elements
 * coloured as the editor's highlighter would colour them, muted toward the background, with
 * comment ranges laid on top. It also tests how CommentEnrichmentTool intersects comment ranges
 * with attribute ranges. Each request builds a fresh editor over a small document, with or without
 * the word-splitting highlighter defined here. The scheme gives keywords pure blue, and the
 * expected colours fit black plain text on white.
 */
package com.intellij.ml.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.ml.inline.completion.features.correctness.CommentEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.CommentRange
import com.intellij.ml.inline.completion.impl.inline.MLCompletionHighlighterUtils
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange
import java.awt.Color
import java.awt.Font
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Gray text: the suggestion coloured as the code around it, muted toward the background. */
class MLCompletionHighlighterTest {
  private val fixture = MLCompletionTestFixture("<caret>")
  private val keyword = TextAttributesKey.createTextAttributesKey("KEYWORD")
  private val scheme = EditorColorsScheme(Color.BLACK, Color.WHITE, attributes = mapOf(keyword to TextAttributes(foregroundColor = Color(0, 0, 255))))

  /** Words "val" and "fun" are keywords; everything else is plain text. */
  private val highlighter = LexerEditorHighlighter({ text ->
    Regex("\\w+|\\W+").findAll(text).map {
      // TextRange's end is exclusive, so the match's last index is advanced by one.
      TextRange(it.range.first, it.range.last + 1) to (if (it.value in setOf("val", "fun")) keyword else TextAttributesKey.createTextAttributesKey("TEXT"))
    }.toList()
  }, scheme)

  private fun request(text: String, offset: Int, withHighlighter: Boolean = true): InlineCompletionRequest {
    val editor = EditorImpl(DocumentImpl(text), fixture.project, if (withHighlighter) highlighter else null)
    // The request's start and end offsets are both the caret offset.
    return InlineCompletionRequest(InlineCompletionEvent.DirectCall(editor), fixture.file, editor, editor.document, offset, offset)
  }

  @Test
  fun `job - tokens of the suggestion get their colours, blended 140 of 255 toward the background`() {
    val elements = runReadAction { MLCompletionHighlighterUtils.highlight(request("x\n", 1), 1, " val y", emptyList(), emptyList()) }
    assertEquals(listOf(" ", "val", " ", "y"), elements.map { it.text })
    val valAttributes = (elements[1] as InlineCompletionTextElement).attributes
    // Against white, a channel of 0 comes out as 115 and 255 stays 255, so blue (0,0,255) becomes
    // (115,115,255). Black text becomes gray 115.
    assertEquals(Color(115, 115, 255), valAttributes.foregroundColor)
    assertEquals(Color(115, 115, 115), (elements[3] as InlineCompletionTextElement).attributes.foregroundColor)
  }

  @Test
  fun `comment ranges split the elements they cross and flip to italic with a stronger mute`() {
    val comment = TextAttributes(foregroundColor = Color(0, 128, 0), fontType = Font.ITALIC)
    val elements = runReadAction {
      // Comment ranges use document offsets. The suggestion starts at offset 1, so 7..14 covers
      // "// note" at suggestion indices 6..13.
      MLCompletionHighlighterUtils.highlight(request("x\n", 1), 1, "fun a // note", emptyList(), listOf(CommentRange(TextRange(7, 14), comment)))
    }
    assertEquals(listOf("fun", " ", "a", " ", "// ", "note"), elements.map { it.text })
    val last = (elements.last() as InlineCompletionTextElement).attributes
    // Italic in the comment attributes comes out plain, so the style is toggled rather than
    // copied. Green (0,128,0) becomes (95,175,95): 0 goes to 95 and 128 goes to 175.
    assertEquals(Font.PLAIN, last.fontType)
    assertEquals(Color(95, 175, 95), last.foregroundColor)
  }

  @Test
  fun `without a lexer the suggestion is plain gray text`() {
    assertEquals(listOf(InlineCompletionGrayTextElement(" val y")),
                 runReadAction { MLCompletionHighlighterUtils.highlight(request("x\n", 1, withHighlighter = false), 1, " val y", emptyList(), emptyList()) })
  }

  @Test
  fun `comment ranges meet the highlighted ranges piece by piece`() {
    val a = TextAttributes(foregroundColor = Color.RED)
    val b = TextAttributes(foregroundColor = Color.BLUE)
    val result = CommentEnrichmentTool(MLCompletionStringLiteralSupporter.EMPTY)
      .matchCommentRangesWithAttributes(listOf(TextRange(0, 10), TextRange(20, 25)), listOf(Pair(TextRange(0, 4), a), Pair(TextRange(4, 12), b), Pair(TextRange(22, 30), a)))
    // Each comment range is cut by each attribute range it overlaps. [0,10) with [0,4) gives
    // [0,4), with [4,12) gives [4,10), and [20,25) with [22,30) gives [22,25). Pairs that do not
    // overlap add nothing.
    assertEquals(listOf(CommentRange(TextRange(0, 4), a), CommentRange(TextRange(4, 10), b), CommentRange(TextRange(22, 25), a)), result)
  }
}
