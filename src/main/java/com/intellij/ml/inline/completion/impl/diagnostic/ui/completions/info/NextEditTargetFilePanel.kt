/*
 * Shows one next-edit target file as a before/after diff in a diagnostic side tab. addTargetFile
 * enables the tab and wraps the before and after texts as diff contents with localized side
 * titles. It then replaces whatever diff the panel held with a fresh request panel tied to the
 * given disposable. Only the latest target file stays visible.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditTargetFile
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.NlsSafe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.swing.JPanel

internal class NextEditTargetFilePanel(
  @NlsSafe override val title: String,
  private val disposable: Disposable
) : SideTabs.TabComponent {

  /**
   * Stays false until addTargetFile first runs, keeping the tab disabled while there is nothing to
   * compare.
   */
  override val isEnabled = AtomicProperty(false)

  override val component: JPanel = JPanel().apply {
    border = PANEL_PADDING
  }

  suspend fun addTargetFile(message: NextEditTargetFile) {
    isEnabled.set(true)

    val contentFactory = DiffContentFactory.getInstance()
    val originalContent = contentFactory.create(message.before)
    val transformedContent = contentFactory.create(message.after)
    // The null first argument leaves the request without a window title; the two message keys
    // label the left (before) and right (after) sides.
    val request = SimpleDiffRequest(null, originalContent, transformedContent,
                                    MLCompletionMessageBundle.message("ml.completion.diagnostics.next.edit.target.before"),
                                    MLCompletionMessageBundle.message("ml.completion.diagnostics.next.edit.target.after"))

    // The diff panel is created, given the request and added to the component on the EDT.
    withContext(Dispatchers.EDT) {
      // Clearing first makes a repeated call replace the earlier diff rather than add a second
      // viewer beside it.
      component.removeAll()
      // The request panel is registered with this tab's disposable, so its lifetime follows that
      // owner rather than its removal from the component.
      val panel = DiffManager.getInstance().createRequestPanel(null, disposable, null).also {
        it.setRequest(request)
      }
      component.add(panel.component)
    }
  }
}
