// Stand-in for the host platform's toolbar button with text: a Swing button that shows its presentation and runs the action with it and the data of the button's parents.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.UiDataProvider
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
    addActionListener {
      val event = AnActionEvent(UiDataProvider.dataContextOf(this), presentation, place)
      if (ActionUtil.lastUpdateAndCheckDumb(action, event, true)) ActionUtil.performActionDumbAwareWithCallbacks(action, event)
    }
  }

  fun setHorizontalTextAlignment(alignment: Int) {
    horizontalAlignment = alignment
  }

  /** A button that opens a popup draws an arrow after its text. */
  open fun shallPaintDownArrow(): Boolean = false

  override fun getText(): String? = super.getText()?.let { if (shallPaintDownArrow()) "$it \u25BE" else it }
}
