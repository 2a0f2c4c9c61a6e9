/*
 * Builds the Swing pieces of the diagnostics views: the panel of one proposal, a read-only code
 * viewer, and the row renderer of the request list. ProposalComponentBuilder collects text,
 * highlight ranges, an optional preview and a description through chained setters. build() then
 * stacks them top to bottom in a vertical box. The code viewer creates an editor whose lifetime is
 * tied to a Disposable the caller passes in, which is why setPreview takes one. The renderer draws
 * each MLCompletionLogItem as its presentation() text.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components

import com.intellij.ml.inline.completion.impl.diagnostic.PreviewContext
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.MLCompletionLogItem
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBScrollPane
import java.awt.Color
import java.awt.Component
import java.awt.Font
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextPane
import javax.swing.ListCellRenderer
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

/** Builds the panel of one proposal: its text with the given attributes, an optional preview in context, and a description. */
class ProposalComponentBuilder(@Suppress("UNUSED_PARAMETER") disposable: Disposable) {
  private var text = ""
  private var highlights: List<Pair<TextRange, TextAttributes>> = emptyList()
  private var preview: JComponent? = null
  private var description = ""

  /**
   * Highlight ranges are offsets into this text and are applied only in build(), so text and
   * highlights should be set together.
   */
  fun setText(text: String, highlights: List<Pair<TextRange, TextAttributes>> = emptyList()): ProposalComponentBuilder = apply {
    this.text = text
    this.highlights = highlights
  }

  /** Shows [suggestion] between the prefix and suffix of [context]; nothing without a context. */
  fun setPreview(suggestion: String, context: PreviewContext?, disposable: Disposable): ProposalComponentBuilder = apply {
    if (context != null) {
      // The preview document is prefix + suggestion + suffix, with the caret just after the
      // prefix, at the start of the suggestion. For example, prefix "foo(" and suggestion "x" put
      // the caret at offset 4.
      preview = createCodeViewerComponent(context.prefix + suggestion + context.suffix, null, null, context.prefix.length, disposable)
    }
  }

  fun setDescription(description: String): ProposalComponentBuilder = apply { this.description = description }

  /**
   * Each call builds a new panel from the current fields, so the builder can be built more than
   * once.
   */
  fun build(): JComponent = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    alignmentX = Component.LEFT_ALIGNMENT
    add(JTextPane().apply {
      isEditable = false
      font = Font(Font.MONOSPACED, Font.PLAIN, font.size)
      text = this@ProposalComponentBuilder.text
      for ((range, attributes) in highlights) {
        // The highlights are applied after the text is set, so each range must lie within the
        // text. Passing false merges the new attributes with those already present instead of
        // replacing them.
        styledDocument.setCharacterAttributes(range.startOffset, range.length, attributes.toSwing(), false)
      }
    })
    preview?.let { add(it) }
    if (description.isNotEmpty()) add(JLabel(description).apply { foreground = SimpleTextAttributes.GRAYED_ATTRIBUTES.fgColor })
  }

  /**
   * Maps only the foreground, strike-out, underline and effect colour; all other TextAttributes
   * fields are ignored.
   */
  private fun TextAttributes.toSwing() = SimpleAttributeSet().also { set ->
    foregroundColor?.let { StyleConstants.setForeground(set, it) }
    val color: Color? = effectColor
    when (effectType) {
      EffectType.STRIKEOUT -> StyleConstants.setStrikeThrough(set, true)
      EffectType.WAVE_UNDERSCORE, EffectType.LINE_UNDERSCORE -> StyleConstants.setUnderline(set, true)
      else -> {}
    }
    // The effect colour becomes a translucent background with alpha 60 out of 255, so it tints the
    // text without hiding it.
    if (color != null) StyleConstants.setBackground(set, Color(color.red, color.green, color.blue, 60))
  }
}

/** A read-only editor showing [text] with the caret at [caretOffset]; it is disposed with [disposable]. */
fun createCodeViewerComponent(text: String, project: Project?, fileType: FileType?, caretOffset: Int, disposable: Disposable): JComponent {
  // The document is made read-only before the editor wraps it, so the viewer cannot change the
  // text.
  val editor = EditorImpl(DocumentImpl(text).apply { isWritable = false }, project)
  editor.caretModel.moveToOffset(caretOffset)
  // Registering the editor with the disposable means Disposer releases the editor when that
  // disposable is disposed.
  Disposer.register(disposable, editor)
  return JBScrollPane(editor.contentComponent)
}

/** One row of the request list: its state, client, result counts and time to show. */
object CompletionLogsListItemRenderer : ListCellRenderer<MLCompletionLogItem> {
  /**
   * One label is reused for every row. The list only paints the returned component, so each call
   * must reset every property the row depends on.
   */
  private val label = JLabel()

  override fun getListCellRendererComponent(list: JList<out MLCompletionLogItem>, value: MLCompletionLogItem, index: Int,
                                            isSelected: Boolean, cellHasFocus: Boolean): Component = label.apply {
    text = value.presentation()
    // The label must be opaque, or the background set below is not painted at all.
    isOpaque = true
    background = if (isSelected) list.selectionBackground else list.background
    foreground = if (isSelected) list.selectionForeground else list.foreground
  }
}
