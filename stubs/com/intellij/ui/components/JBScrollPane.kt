// Stand-in for the host platform's scroll pane.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

open class JBScrollPane(view: Component?) : JScrollPane(view) {
  /**
   * The flag is only stored; scroll bars never overlap the view here.
   */
  private var overlapping = false

  fun isOverlappingScrollBar(): Boolean = overlapping

  fun setOverlappingScrollBar(overlapping: Boolean) {
    this.overlapping = overlapping
  }
}
