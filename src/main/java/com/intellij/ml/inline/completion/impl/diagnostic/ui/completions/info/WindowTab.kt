package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.openapi.Disposable
import javax.swing.JComponent

/** The panel of one request in the diagnostics window. */
interface WindowTab : Disposable {
  /**
   * Shown in the window; released through the tab's own dispose.
   */
  val component: JComponent
}
