// Stand-in for the host platform's toolbar button with text: a Swing button that shows the presentation and runs the action.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import java.awt.Dimension
import javax.swing.JButton

open class ActionButtonWithText(
  private val action: AnAction,
  private val presentation: Presentation,
  private val place: String,
  minimumSize: Dimension,
) : JButton(presentation.text) {
  init {
    this.minimumSize = minimumSize
    icon = presentation.icon
    presentation.addPropertyChangeListener { text = presentation.text }
    addActionListener { ActionUtil.invokeAction(action, DataContext.EMPTY_CONTEXT, place, null, null) }
  }

  fun setHorizontalTextAlignment(alignment: Int) {
    horizontalAlignment = alignment
  }

  /** A button that opens a popup draws an arrow after its text. */
  open fun shallPaintDownArrow(): Boolean = false

  override fun getText(): String? = super.getText()?.let { if (shallPaintDownArrow()) "$it \u25BE" else it }
}
