/*
 * Turns C# lexer tokens into the enclosure events that inline-completion post-processing uses to
 * pair brackets, quotes, comment delimiters and interpolation braces. createBaseLexer supplies the
 * CSharpLexer, and onToken gets each token's type, text and starting offset. It reports to the
 * collector as brackets, single or multi-character string markers, template braces or special
 * tokens. Every reported offset is the token offset plus the marker's index inside the token text,
 * and bracketsSet decides which token types count as plain brackets.
 */
package com.intellij.ml.inline.completion.rider.csharp

import com.intellij.lexer.Lexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexerAdapter
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.jetbrains.rider.languages.fileTypes.csharp.kotoparser.lexer.CSharpTokenType
import com.jetbrains.rider.languages.fileTypes.csharp.lexer.CSharpLexer

class CSharpMLCompletionLexer(enclosuresDefinition: MLCompletionEnclosuresDefinition) : MLCompletionLexerAdapter(enclosuresDefinition) {
  /**
   * Token types reported through their first character as one bracket, including the interpolation
   * brace tokens.
   */
  private val bracketsSet = TokenSet.create(
    CSharpTokenType.LPARENTH,
    CSharpTokenType.RPARENTH,
    CSharpTokenType.LBRACE,
    CSharpTokenType.RBRACE,
    CSharpTokenType.LBRACKET,
    CSharpTokenType.RBRACKET,
    CSharpTokenType.INTERPOLATION_LBRACE,
    CSharpTokenType.INTERPOLATION_RBRACE
  )

  override fun createBaseLexer(): Lexer = CSharpLexer()

  override fun onToken(token: IElementType, text: String, offset: Int, collector: LexemesCollector) {
    // Later branches call text.first() and text.last(), which throw on an empty string, so empty
    // tokens are dropped before anything else.
    if (text.isEmpty()) {
      return
    }

    if (token in bracketsSet) {
      collector.bracket(text.first(), offset)
      return
    }

    when (token) {
      CSharpTokenType.STRING_LITERAL_REGULAR, CSharpTokenType.STRING_LITERAL_VERBATIM -> {
        // A verbatim literal puts '@' before its quote; for @"a" at offset 10 the opening marker
        // is reported at 11 and, since the last char is the same quote and the length 4 exceeds 2,
        // the closing one at 13.
        val start = if (text.first() == '@' && text.length > 1) 1 else 0
        val first = text[start]
        if (enclosures.isStringMarker(first)) {
          collector.stringMarker(first, offset + start)
          // A literal with only its opening quote is a lone quote, so the closing marker is only
          // reported when the text has more than one character after any prefix; otherwise the
          // same offset would be reported twice.
          if (text.last() == first && text.length > start + 1) {
            collector.stringMarker(first, offset + text.length - 1)
          }
        }
      }
      CSharpTokenType.CHARACTER_LITERAL -> {
        // For 'a' at offset 5 the markers land at 5 and 7; a token holding only one quote reports
        // just the opening marker.
        if (text.first() == '\'') {
          collector.stringMarker('\'', offset)
          if (text.length > 1 && text.last() == '\'') {
            collector.stringMarker('\'', offset + text.length - 1)
          }
        }
      }
      CSharpTokenType.INTERPOLATED_STRING_REGULAR_START, CSharpTokenType.INTERPOLATED_STRING_VERBATIM_START -> {
        // The quote follows any prefix such as $ or $@, so its position is found by search; if the
        // token text were $"x{ at offset 0, the quote would be reported at 1 and the template '{'
        // at 3.
        val firstQuoteIndex = text.indexOf('\"')
        if (enclosures.isStringMarker('\"')) {
          collector.stringMarker('\"', offset + firstQuoteIndex)
        }
        var firstOpenBraceIndex = text.indexOf('{')
        if (firstOpenBraceIndex != -1) {
          collector.stringTemplate('{', offset + firstOpenBraceIndex, "\\{")
        }
      }
      CSharpTokenType.INTERPOLATED_STRING_REGULAR_MIDDLE, CSharpTokenType.INTERPOLATED_STRING_VERBATIM_MIDDLE -> {
        // A middle token that starts with '}' closes the previous hole at the token start, and its
        // first '{' opens the next hole at its own offset.
        if (text.startsWith("}")) {
          collector.stringTemplate('}', offset)
        }
        var firstOpenBraceIndex = text.indexOf('{')
        if (firstOpenBraceIndex != -1) {
          collector.stringTemplate('{', offset + firstOpenBraceIndex, "\\{")
        }
      }
      CSharpTokenType.INTERPOLATED_STRING_REGULAR_END, CSharpTokenType.INTERPOLATED_STRING_VERBATIM_END -> {
        // For }" at offset 20 the template '}' is reported at 20 and the closing quote at 21; a
        // one-character token reports no quote.
        if (text.startsWith("}")) {
          collector.stringTemplate('}', offset, "}")
        }
        val lastChar = text.last()
        if (enclosures.isStringMarker(lastChar) && text.length > 1) {
          collector.stringMarker(lastChar, offset + text.length - 1)
        }
      }
      CSharpTokenType.SINGLE_LINE_RAW_STRING_LITERAL, CSharpTokenType.MULTI_LINE_RAW_STRING_LITERAL -> {
        // The closing """ needs at least six characters so a bare """ is reported once, as opening
        // only; """ab""" at offset 0 gives markers at 0 and 5.
        val quot = "\"\"\""
        if (text.startsWith(quot)) {
          collector.multicharStringMarker(quot, offset)
        }
        if (text.endsWith(quot) && text.length >= 6) {
          collector.multicharStringMarker(quot, offset + text.length - quot.length)
        }
      }
      CSharpTokenType.INTERPOLATED_STRING_RAW_SINGLE_LINE_START, CSharpTokenType.INTERPOLATED_STRING_RAW_MULTI_LINE_START -> {
        val quot = "\"\"\""
        // Any $ prefix comes before the quotes, so the first """ is located by search rather than
        // assumed at index 0.
        val index = text.indexOf(quot)
        if (index != -1) {
          collector.multicharStringMarker(quot, offset + index)
        }
      }
      CSharpTokenType.INTERPOLATED_STRING_RAW_END -> {
        val quot = "\"\"\""
        // The closing """ is reported at text.length minus 3 from the token start.
        if (text.endsWith(quot)) {
          collector.multicharStringMarker(quot, offset + text.length - quot.length)
        }
      }
      CSharpTokenType.INTERPOLATED_STRING_RAW_INSERT_START -> {
        // The template text passed is the token text from the first '{' to its end, not just one
        // brace.
        val index = text.indexOf('{')
        if (index != -1) {
          collector.stringTemplate('{', offset + index, text.substring(index))
        }
      }
      CSharpTokenType.INTERPOLATED_STRING_RAW_INSERT_END -> {
        val index = text.indexOf('}')
        if (index != -1) {
          collector.stringTemplate('}', offset + index, text.substring(index))
        }
      }
      CSharpTokenType.C_STYLE_COMMENT -> {
        if (text.startsWith("/*")) {
          collector.multicharStringMarker("/*", offset)
        }
        for ((bracket, offsetShift) in extractBracketsWithIndicesFromTextBlock(text)) {
          collector.bracket(bracket, offset + offsetShift)
        }
        if (text.endsWith("*/") && text.length >= 4) {
          collector.multicharStringMarker("*/", offset + text.length - 2)
        }
      }
      CSharpTokenType.END_OF_LINE_COMMENT -> {
        // Line comments get no markers; only the brackets inside them are reported, each at offset
        // plus its index.
        for ((bracket, offsetShift) in extractBracketsWithIndicesFromTextBlock(text)) {
          collector.bracket(bracket, offset + offsetShift)
        }
      }
      else -> {
        // Tokens of any other type are reported as special only when seemsLikeSpecialToken accepts
        // their text.
        if (seemsLikeSpecialToken(text)) {
          collector.special(text, offset)
        }
      }
    }
  }
}
