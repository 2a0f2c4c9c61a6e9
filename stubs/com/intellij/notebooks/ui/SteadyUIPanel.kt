// Stand-in for the host notebook editor's panel whose UI delegate survives look-and-feel changes.
package com.intellij.notebooks.ui

import javax.swing.JPanel
import javax.swing.plaf.PanelUI

open class SteadyUIPanel(private val steadyUi: PanelUI) : JPanel() {
  init {
    super.setUI(steadyUi)
  }

  /** A look-and-feel change keeps the panel's own UI delegate. */
  @Suppress("SENSELESS_COMPARISON")
  override fun updateUI() {
    if (steadyUi != null) super.setUI(steadyUi) else super.updateUI()
  }
}
