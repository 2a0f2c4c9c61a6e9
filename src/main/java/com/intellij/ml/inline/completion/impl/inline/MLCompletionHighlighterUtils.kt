/*
 * Turns an inline completion suggestion into syntax-highlighted, faded text elements. highlight
 * asks the lexer highlighter for attributes over the suggestion placed at startOffset, using the
 * injected editor when there is one. It slices the suggestion into text elements and mutes each
 * one toward the editor background. It then overlays the extra highlight ranges and the comment
 * ranges, each pass splitting elements at range borders and restyling the text inside. If there is
 * no lexer highlighter or lexing throws, the whole suggestion becomes one gray element; if an
 * overlay throws, the base highlighted elements are returned.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.injected.editor.EditorWindow
import com.intellij.ml.inline.completion.features.correctness.AttributedRange
import com.intellij.ml.inline.completion.features.correctness.CommentRange
import com.intellij.ml.inline.completion.features.correctness.HighlightedRange
import com.intellij.ml.inline.completion.impl.lang.getInjectedEditorOrEditor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.component1
import com.intellij.openapi.util.component2
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.containers.addIfNotNull
import java.awt.Color
import java.awt.Font
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.concurrency.errorIfNotMessage

@ApiStatus.Internal
object MLCompletionHighlighterUtils {
  private val LOG: Logger = Logger.getInstance(MLCompletionHighlighterUtils::class.java)

  /**
   * 160 of 255 is about 62 percent; it replaces the default alpha of 140 whenever the text accent
   * is applied.
   */
  private const val ALPHA_62_PERCENT = 160

  @RequiresReadLock
  fun highlight(
    request: InlineCompletionRequest, startOffset: Int, suggestion: String,
    additionalHighlights: List<HighlightedRange>, additionalComments: List<CommentRange>,
  ): List<InlineCompletionElement> {
    val editor = request.editor
    // Null means the highlighter is not lexer-based or lexing failed.
    val baseRangeAttributes = getBaseRangeAttributes(request, startOffset, suggestion) ?: return grayText(suggestion)
    val baseHighlighted = baseRangeAttributes.map { (textRange, attributes) ->
      val value = suggestion.substring(textRange.startOffset - startOffset, textRange.endOffset - startOffset)
      InlineCompletionTextElement(value, attributes.mute(editor.colorsScheme))
    }
    // Highlights are applied before comments, and both passes split the same element list; on any
    // failure both overlays are dropped and only the base elements remain.
    return runCatching {
      baseHighlighted
        .extendWithHighlights(editor, startOffset, additionalHighlights, true)
        .extendWithComments(editor, startOffset, additionalComments)
    }.getOrElse {
      LOG.errorIfNotMessage(it)
      baseHighlighted
    }
  }

  private fun getBaseRangeAttributes(
    request: InlineCompletionRequest, startOffset: Int, suggestion: String
  ): List<Pair<TextRange, TextAttributes>>? {
    val actualEditor = request.getInjectedEditorOrEditor()
    // Offsets in an injected fragment differ from host offsets, so the start is converted before
    // the lexer reads the injected document.
    val actualOffset = if (actualEditor is EditorWindow) actualEditor.document.hostToInjected(startOffset) else startOffset
    val highlighter = actualEditor.highlighter as? LexerEditorHighlighter ?: return null
    return runCatching {
      // Shifting by startOffset - actualOffset maps the ranges back to host offsets; for example,
      // host 200 and injected 50 shift each range right by 150.
      highlighter.getAttributesFor(actualEditor.document, actualOffset, suggestion).map { (textRange, attr) ->
        Pair(textRange.shiftRight(startOffset - actualOffset), attr)
      }
    }.getOrElse {
      LOG.errorIfNotMessage(it)
      null
    }
  }

  @ApiStatus.Internal
  fun List<InlineCompletionElement>.extendWithHighlights(
    editor: Editor, startOffset: Int, additionalHighlights: List<HighlightedRange>, applyColorMute: Boolean
  ): List<InlineCompletionElement> {
    // Highlight ranges go through HighlightRangesNormalizer first, and the caller decides whether
    // their colors are muted.
    return extendWithMutedSpecialRanges(
      editor, startOffset, additionalHighlights, applyColorMute, false,
      HighlightRangesNormalizer::normalizeHighlightRangesLocations
    )
  }

  private fun List<InlineCompletionElement>.extendWithComments(
    editor: Editor, startOffset: Int, comments: List<CommentRange>
  ): List<InlineCompletionElement> {
    // Comments are always muted with the text accent, which toggles italics and uses alpha 160;
    // they are not normalized.
    return extendWithMutedSpecialRanges(editor, startOffset, comments, true, true)
  }

  // Splits the elements at the range borders and replaces the attributes of text elements inside each range.
  private fun <T : AttributedRange> List<InlineCompletionElement>.extendWithMutedSpecialRanges(
    editor: Editor,
    startOffset: Int,
    additionalRanges: List<T>,
    applyColorMute: Boolean,
    applyTextAccent: Boolean = false,
    preprocessRanges: ((List<T>) -> List<T>)? = null
  ): List<InlineCompletionElement> {
    if (additionalRanges.isEmpty()) {
      return this
    }
    // Ranges become relative to the suggestion start and empty ones are dropped; because offset
    // and elementIndex only move forward, the walk expects ranges sorted by start and not
    // overlapping.
    val ranges = additionalRanges
      .map { it.leftShifted(startOffset) as T }
      .filter { it.absoluteLocation.isEmpty.not() }
      .let { preprocessRanges?.invoke(it) ?: it }
    // offset is the suggestion index where elements[elementIndex] begins.
    var offset = 0
    val elements = toMutableList()
    var elementIndex = 0
    fun nextElement() = elements[elementIndex]

    val result = mutableListOf<InlineCompletionElement>()
    for (range in ranges) {
      // Elements ending at or before the range start are passed through unchanged.
      while (elementIndex < elements.size && offset + nextElement().text.length <= range.absoluteLocation.startOffset) {
        offset += nextElement().text.length
        result.add(nextElement())
        ++elementIndex
      }
      // The range starts beyond the last element, so no later range can touch any element either.
      if (elementIndex == elements.size) {
        break
      }
      val manipulator = InlineCompletionElementManipulator.getApplicable(nextElement())!!
      // The part before the range keeps its old style and the rest replaces the current element;
      // for example, "hello" at offset 4 with a range starting at 6 gives the prefix "he", and
      // "llo" now starts at 6.
      result.addIfNotNull(manipulator.substring(nextElement(), 0, (range.absoluteLocation.startOffset - offset)))
      elements[elementIndex] = manipulator
        .substring(nextElement(), range.absoluteLocation.startOffset - offset, nextElement().text.length)!!
      offset = range.absoluteLocation.startOffset
      val intersectedElements = mutableListOf<InlineCompletionElement>()
      // Collects the elements that end inside the range.
      while (elementIndex < elements.size && offset + nextElement().text.length <= range.absoluteLocation.endOffset) {
        offset += nextElement().text.length
        intersectedElements.add(nextElement())
        ++elementIndex
      }
      // An element straddling the range end is split: its head joins the range and its tail stays
      // for the next range; if the range runs past all elements, there is nothing to split.
      if (elementIndex < elements.size) {
        val endManipulator = InlineCompletionElementManipulator.getApplicable(nextElement())!!
        intersectedElements.addIfNotNull(endManipulator.substring(nextElement(), 0, (range.absoluteLocation.endOffset - offset)))
        elements[elementIndex] = endManipulator
          .substring(nextElement(), range.absoluteLocation.endOffset - offset, nextElement().text.length)!!
        offset = range.absoluteLocation.endOffset
      }
      // Only text elements get the range attributes; elements of other types keep their own
      // rendering.
      for (intersectedElement in intersectedElements) {
        if (intersectedElement is InlineCompletionTextElement) {
          val attributes =
            if (applyColorMute) range.attributes.mute(editor.colorsScheme, applyTextAccent)
            else range.attributes
          result.add(InlineCompletionTextElement(intersectedElement.text, attributes))
        }
        else {
          result.add(intersectedElement)
        }
      }
    }
    // Appends the elements that follow the last range.
    while (elementIndex < elements.size) {
      result.add(nextElement())
      ++elementIndex
    }
    return result
  }

  private fun grayText(suggestion: String): List<InlineCompletionElement> {
    // Used when no lexer attributes are available, leaving the suggestion unstyled.
    return listOf(InlineCompletionGrayTextElement(suggestion))
  }

  /**
   * Defaults are filled in first, so fading always has a foreground color to blend.
   */
  private fun TextAttributes.mute(scheme: EditorColorsScheme, applyTextAccent: Boolean = false) =
    withDefaults(scheme).withAlpha(scheme, applyTextAccent = applyTextAccent)

  private fun TextAttributes.withDefaults(scheme: EditorColorsScheme): TextAttributes {
    val attributes = clone()
    // A missing foreground takes the scheme default, so every text element gets a color to fade.
    attributes.foregroundColor = attributes.foregroundColor ?: scheme.defaultForeground
    // Plain text takes the scheme's TEXT font type, for example bold if the scheme's plain text is
    // bold.
    if (attributes.fontType == Font.PLAIN) {
      scheme.getAttributes(HighlighterColors.TEXT)?.let {
        attributes.fontType = it.fontType
      }
    }
    return attributes
  }

  @VisibleForTesting
  fun TextAttributes.withAlpha(
    scheme: EditorColorsScheme, alpha: Int = 140, applyTextAccent: Boolean = false
  ): TextAttributes {
    val attributes = clone()
    // Colors fade toward the caret row color, or toward the default background when the scheme has
    // none.
    val background = scheme.getColor(EditorColors.CARET_ROW_COLOR) ?: scheme.defaultBackground
    val alphaToBeApplied = if (applyTextAccent) {
      // The accent flips italics: italic text becomes upright, and upright text becomes italic.
      val isItalic = (attributes.fontType and Font.ITALIC) != 0
      attributes.fontType =
        if (isItalic) attributes.fontType and Font.ITALIC.inv() else attributes.fontType or Font.ITALIC
      ALPHA_62_PERCENT
    }
    else alpha
    // Colors that are null stay null; only colors that are set get blended.
    attributes.foregroundColor = attributes.foregroundColor?.on(background, alphaToBeApplied)
    attributes.backgroundColor = attributes.backgroundColor?.on(background, alphaToBeApplied)
    attributes.effectColor = attributes.effectColor?.on(background, alphaToBeApplied)
    return attributes
  }

  // Blends this color over the background using an alpha in the 0..255 range.
  private fun Color.on(background: Color, alpha: Int): Color {
    return Color(on(red, alpha, background.red), on(green, alpha, background.green), on(blue, alpha, background.blue))
  }

  /**
   * A linear blend with truncating integer division: value 255, alpha 140 and background 0 give
   * 255*140/255 = 140.
   */
  private fun on(value: Int, alpha: Int, x: Int): Int = (value * alpha + x * (255 - alpha)) / 255
}
