package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import java.awt.Dimension

/** The text button of the data-input picker; it opens a popup, so it shows the popup arrow. */
internal class DataInputPickerButton(
  action: AnAction,
  presentation: Presentation,
  place: String,
  minimumSize: Dimension,
) : ActionButtonWithText(action, presentation, place, minimumSize) {
  /**
   * True whatever the action or its presentation says.
   */
  override fun shallPaintDownArrow(): Boolean = true
}
