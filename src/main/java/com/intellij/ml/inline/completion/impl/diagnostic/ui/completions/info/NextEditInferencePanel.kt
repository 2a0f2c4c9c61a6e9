/*
 * Collects next-edit model outputs into a diagnostic side tab. Each addModelResponse call builds a
 * plain-text code viewer for one generation and appends it below the earlier ones on the EDT.
 * addModelInferenceTime replaces the single timing line shown above them.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.diagnostic.NextEditModelResponse
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.createCodeViewerComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.JPanel

class NextEditInferencePanel(
  @NlsSafe override val title: String,
  private val disposable: Disposable
) : SideTabs.TabComponent {

  /**
   * Starts false and is set true by the first addModelResponse call, so the tab stays disabled
   * until a response arrives; addModelInferenceTime alone does not enable it.
   */
  override val isEnabled = AtomicProperty(false)

  private val inferenceTimeLabel = AtomicProperty("")

  /**
   * Vertical box layout, so successive response viewers stack top to bottom; nothing here ever
   * removes them.
   */
  private val inference = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  override val component: DialogPanel = panel {
    row {
      text("").bindText(inferenceTimeLabel)
    }
    row {
      cell(inference)
    }
  }.apply {
    border = PANEL_PADDING
  }

  suspend fun addModelResponse(responded: NextEditModelResponse) {
    isEnabled.set(true)
    val component = createCodeViewerComponent(responded.generation, null, fileType = PlainTextFileType.INSTANCE, 0, disposable)
    // Keeps each viewer at least 500 by 300 pixels inside the stacked layout.
    component.minimumSize = Dimension(500, 300)

    // Only the Swing tree change is switched to the EDT; the viewer above is built in the caller's
    // context.
    withContext(Dispatchers.EDT) {
      val panel = panel {
        row {
          cell(component)
        }
      }
      inference.add(panel)
    }
  }

  suspend fun addModelInferenceTime(inferenceTime: Long) {
    // Overwrites any earlier text, e.g. 120 gives "Model inference time: 120ms".
    inferenceTimeLabel.set("Model inference time: ${inferenceTime}ms")
  }
}
