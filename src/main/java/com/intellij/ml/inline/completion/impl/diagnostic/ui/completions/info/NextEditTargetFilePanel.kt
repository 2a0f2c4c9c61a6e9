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

  override val isEnabled = AtomicProperty(false)

  override val component: JPanel = JPanel().apply {
    border = PANEL_PADDING
  }

  suspend fun addTargetFile(message: NextEditTargetFile) {
    isEnabled.set(true)
    // Only the latest target file is shown; each call drops the previous diff panel.
    component.removeAll()

    val contentFactory = DiffContentFactory.getInstance()
    val originalContent = contentFactory.create(message.before)
    val transformedContent = contentFactory.create(message.after)
    val request = SimpleDiffRequest(null, originalContent, transformedContent,
                                    MLCompletionMessageBundle.message("ml.completion.diagnostics.next.edit.target.before"),
                                    MLCompletionMessageBundle.message("ml.completion.diagnostics.next.edit.target.after"))

    // Only creating the diff panel is moved to the EDT; the request is set and the panel added
    // after the switch back, on the caller's dispatcher.
    val panel = withContext(Dispatchers.EDT) {
      // The panel's lifetime is tied to the tab's disposable, so it is released with the tab.
      DiffManager.getInstance().createRequestPanel(null, disposable, null)
    }.also {
      it.setRequest(request)
    }
    component.add(panel.component)
  }
}
