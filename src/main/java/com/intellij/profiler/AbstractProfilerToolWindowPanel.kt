package com.intellij.profiler

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content
import java.awt.BorderLayout
import java.io.File
import javax.swing.JComponent
import javax.swing.JPanel

/** A tab of the profiler tool window. */
abstract class AbstractProfilerToolWindowPanel : JPanel(BorderLayout()), Disposable {
  abstract val content: Content
  abstract val tabName: String

  /** When the shown data was made, or -1. */
  abstract val time: Long

  /**
   * Null when the tab has no snapshot file.
   */
  open val snapshotFile: File? get() = null

  fun setContent(component: JComponent) {
    // Replaces any earlier component; revalidate and repaint make Swing lay out and show the new
    // one.
    removeAll()
    add(component, BorderLayout.CENTER)
    revalidate()
    repaint()
  }

  /** Called once the tab is in the tool window: closing the tab disposes the panel. */
  open fun onPanelAdd() {
    content.disposer = this
  }

  /** What the panel registered under itself with [Disposer] goes with it. */
  override fun dispose() {}
}
