/*
 * A diagnostic side tab showing the context and prompts gathered for a next-edit request.
 * addContext stores a payload that the copy button reads at click time. addPrompt builds one
 * read-only code viewer per prompt and appends it to a vertical stack on the EDT.
 * setContextCollectionLabel updates a label through its bound property.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.createCodeViewerComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import java.awt.Dimension
import java.awt.datatransfer.StringSelection
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NextEditContextPanel(
  @NlsSafe override val title: String,
  private val disposable: Disposable
) : SideTabs.TabComponent {
  /**
   * Prompt viewers stack top to bottom; each addPrompt call appends one and none are ever removed.
   */
  private val prompt = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }
  /**
   * Starts as "{}", so clicking copy before any addContext call puts "{}" on the clipboard.
   */
  private val context = AtomicProperty("{}")
  private val contextCollectionLabel = AtomicProperty("")

  override val isEnabled: AtomicProperty<Boolean> = AtomicProperty(false)

  override val component: JComponent = panel {
    row {
      text("").bindText(contextCollectionLabel)
    }
    row {
      button("Copy context") {
        // The property is read when the button is clicked, so the latest addContext payload is
        // copied without rebuilding the panel.
        val contextJson = context.get()
        CopyPasteManager.getInstance().setContents(StringSelection(contextJson))
      }
    }
    row {
      cell(prompt)
    }
  }.apply { border = PANEL_PADDING }

  suspend fun addPrompt(promptText: String) {
    // Only adding a prompt enables the tab; addContext and the label setter leave it disabled.
    isEnabled.set(true)
    val fileType = FileTypeManager.getInstance().getFileTypeByFileName("prompt.md")
    val editorComponent = createCodeViewerComponent(
      promptText,
      null,
      fileType,
      0,
      disposable
    )
    editorComponent.minimumSize = Dimension(500, 50)
    // The viewer is built in the caller's context, but adding it to the Swing hierarchy is done on
    // the EDT.
    withContext(Dispatchers.EDT) {
      prompt.add(panel {
        row {
          cell(editorComponent)
        }
      })
    }
  }

  fun addContext(payload: String) {
    context.set(payload)
  }

  fun setContextCollectionLabel(collectionTime: Long) {
    // For example, 120 yields "Context collection time: 120ms".
    contextCollectionLabel.set("Context collection time: ${collectionTime}ms")
  }
}
