package com.intellij.scientific.tables.api

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.ranges.IntRange

/**
 * Implement this interface to provide information about the layout of the Editor where the DataFrame
 * should be displayed and data for DataFrame panel drawing management.
 */
interface DSPanelInfo {
  /**
   * @return JPanel that allows to display DataFrame table inside parent editor
   */
  val mainPanel: JPanel

  /**
   * Null when the table is not placed in a parent editor.
   */
  val editor: Editor?

  /**
   * @return Lines interval in which notebook cell is located inside the parent editor document text.
   * If such object is not available, pass value of null.
   */
  val cellLinesIntervalSupplier: (() -> IntRange)?

  val dimensionsOnOuterComponentSupported: Boolean

  /**
   * If in parent [editor] you have associated custom editor component in which DataFrame displays,
   * pass it; otherwise pass `null` value.
   */
  val outerComponent: JComponent?

  val isInlay: Boolean

  /**
   * The additional height is added to the table height when deciding whether the inner component
   * shows its own scrollbar.
   */
  fun isInnerComponentScrollbarEnabled(additionalHeight: Int): Boolean

  val insideNotebook: Boolean

  val scrollPastLastLine: Boolean

  val showBorder: Boolean

  val outputExpression: OutputPsiExpression?
}
