/*
 * Extension helpers for Kotlin UI DSL panels, rows and cells that give installer screens a shared
 * layout and look. They add padding and row gaps, mark buttons as default, size banners, text and
 * panels, and build a warning row and a spinner row. Two helpers bind a cell's enabled or visible
 * state to a StateFlow through a coroutine that runs only while the component is showing. None of
 * the functions keeps state between calls, and most return their receiver so calls can be chained.
 */
package com.intellij.llmInstaller.ui

import com.intellij.icons.AllIcons
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.ui.DialogPanel
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.InlineBanner
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.CellBase
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.builder.HyperlinkEventAction
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.VerticalComponentGap
import com.intellij.ui.dsl.builder.impl.DslComponentPropertyInternal
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.gridLayout.UnscaledGapsY
import com.intellij.ui.layout.predicate
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.launchOnShow
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.Nls

fun Panel.contentWithBanner(
  init: Panel.() -> Unit,
) {
  // The nested panel fills the row with 20 unscaled pixels of padding on every side, and
  // resizableRow gives the row any spare vertical space.
  row {
    panel {
      init()
    }.align(Align.FILL)
      .customize(UnscaledGaps(20))
  }.resizableRow()
}

/**
 * Adds 12 unscaled pixels below the row and returns the receiver with its own type, so further Row
 * calls can be chained.
 */
fun <T : Row> T.mediumSpaceAfter(): T = apply { customize(UnscaledGapsY(bottom = 12)) }

/**
 * Delegates to the component overload below, so the cell and button forms set the same client
 * property.
 */
fun <T : JButton> Cell<T>.defaultStyle(isDefaultStyle: Boolean = true) = applyToComponent {
  defaultStyle(isDefaultStyle)
}

/**
 * DarculaButtonUI reads this property to paint the button as the dialog's default; passing false
 * stores false rather than removing the key.
 */
fun <T : JButton> T.defaultStyle(isDefaultStyle: Boolean = true) = apply {
  putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, isDefaultStyle)
}

// Limits the word-wrap width so the text can shrink with its container
fun Cell<out JEditorPane>.patchMinimumSize(): Cell<JEditorPane> = applyToComponent {
  putClientProperty(DslComponentPropertyInternal.PREFERRED_COLUMNS_LABEL_WORD_WRAP, 20)
}

fun Row.inlineBanner(text: @Nls String, status: EditorNotificationPanel.Status): Cell<InlineBanner> =
  cell(InlineBanner(text, status))
    .align(AlignX.FILL)
    .applyToComponent {
      // The banner cannot be dismissed, and the DSL adds no visual padding around it while keeping
      // the vertical component gap on both sides.
      showCloseButton(false)
      InternalDecoratorImpl.preventRecursiveBackgroundUpdateOnToolwindow(this)
      putClientProperty(DslComponentProperty.VISUAL_PADDINGS, UnscaledGaps.EMPTY)
      putClientProperty(DslComponentProperty.VERTICAL_COMPONENT_GAP, VerticalComponentGap.BOTH)
      // Preferred and minimum widths are both 100 scaled pixels, so the banner never asks its
      // container for more width than that.
      withPreferredWidth(JBUIScale.scale(100))
      withMinimumWidth(JBUIScale.scale(100))
    }

fun DialogPanel.applyMinimumToolWindowContentWidth() = apply {
  // The unscaled 480 is scaled for the screen, so at a 2x scale the panel's minimum and preferred
  // widths are both 960.
  val width = JBUIScale.scale(LLMInstallerUIUtil.minimumToolWindowContentWidth)
  withMinimumWidth(width)
  withPreferredWidth(width)
}

fun Row.warningWithIcon(
  text: @Nls String,
  action: HyperlinkEventAction = HyperlinkEventAction.HTML_HYPERLINK_INSTANCE,
): Cell<JEditorPane> {
  // The icon sits at the top of the row with a small gap, and the text is limited by
  // patchMinimumSize so it can wrap.
  icon(AllIcons.General.Warning).align(AlignY.TOP).gap(RightGap.SMALL)
  return text(text, action = action).patchMinimumSize()
}

/**
 * Scroll bars overlap the content, so they take no layout width of their own.
 */
fun borderlessScrollPane(content: JComponent): JBScrollPane = (ScrollPaneFactory.createScrollPane(content, true) as JBScrollPane).apply {
  setOverlappingScrollBar(true)
}

fun Row.progressIcon(text: @Nls String): Cell<JEditorPane> {
  icon(AnimatedIcon.Default.INSTANCE).gap(RightGap.SMALL)
  return text(text)
}

fun <T, C : JComponent> Cell<C>.enableWhileShowingIf(
  debugName: String,
  stateFlow: StateFlow<T>,
  predicate: (T) -> Boolean,
): Cell<C> = apply {
  // The binding is made inside launchOnShow's coroutine, so the predicate built from the flow
  // follows it only while the component is showing.
  component.launchOnShow(debugName) {
    enabledIf(stateFlow.predicate(this, predicate))
  }
}

fun <T, C : JComponent> Cell<C>.visibleWhileShowingIf(
  debugName: String,
  stateFlow: StateFlow<T>,
  predicate: (T) -> Boolean,
): Cell<C> = apply {
  // Works like enableWhileShowingIf above but toggles visibility.
  component.launchOnShow(debugName) {
    visibleIf(stateFlow.predicate(this, predicate))
  }
}

/**
 * Gaps are 16 top and bottom and 32 left and right, in unscaled pixels.
 */
private fun <T: CellBase<T>> T.applyContentGaps() = customize(UnscaledGaps(16, 32, 16, 32))

/**
 * Shared constants and text builders. Calling appendTextAndComment("Install", "2 GB") yields the
 * text, two non-breaking spaces, then "2 GB" in gray.
 */
object LLMInstallerUIUtil {
  /**
   * Unscaled width below which the AI tool window and hub contents are not shrunk.
   */
  const val minimumToolWindowContentWidth: Int = 480

  /**
   * One line of HTML: the text followed by a grayed comment, as action texts in the hub show it.
   */
  fun appendTextAndComment(text: @Nls String, comment: @Nls String): @Nls String =
    "<html>$text&nbsp;&nbsp;<span style='color:gray'>$comment</span></html>"
}
