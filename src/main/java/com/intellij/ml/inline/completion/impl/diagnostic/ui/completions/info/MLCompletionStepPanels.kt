/*
 * Provides two step panels for a request's SideTabs: one for the context sent to the model and one
 * for the proposal mappers. Each panel starts disabled and is enabled once it gets data, which
 * decides whether its title is greyed in the list. Swing components are built in the caller's
 * coroutine and added to the shown panel inside withContext(Dispatchers.EDT). Header texts change
 * through AtomicProperty values bound to labels of the UI DSL panel.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.diagnostic.ContextMessage
import com.intellij.ml.inline.completion.impl.diagnostic.MapperDiagnostics
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.ProposalComponentBuilder
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.createCodeViewerComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The context a request sent to the model: prefix, caret, suffix, and the items with their token counts. */
class MLCompletionContextPanel(@NlsSafe override val title: String, private val disposable: Disposable) : SideTabs.TabComponent {
  /**
   * Starts false, so the step title stays greyed until a context arrives.
   */
  override val isEnabled: AtomicProperty<Boolean> = AtomicProperty(false)
  private val header = AtomicProperty("")
  private val items = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

  override val component: JComponent = JBScrollPane(panel {
    // bindText ties the label to header, so header.set changes the shown text.
    row { text("").bindText(header) }
    row { cell(items) }
  }.apply { border = PANEL_PADDING })

  suspend fun addContext(message: ContextMessage) {
    isEnabled.set(true)
    // For example: "src/A.kt: assembled in 42ms, 3 items".
    header.set("${message.filepath}: assembled in ${message.timeToAssemble.inWholeMilliseconds}ms, ${message.items.size} items")
    // The viewer shows prefix + suffix with the caret at their junction, where the completion
    // would go. It is disposed with this panel's disposable.
    val viewer = createCodeViewerComponent(message.prefix + message.suffix, null, null, message.prefix.length, disposable)
    val labels = message.items.map { JLabel("${it.type} ${it.filepath}: ${it.tokenCount} tokens") }
    withContext(Dispatchers.EDT) {
      // removeAll makes a later context replace the earlier one instead of stacking below it.
      items.removeAll()
      items.add(viewer)
      labels.forEach(items::add)
      items.revalidate()
    }
  }
}

/** The proposals before and after the mappers of a step, and what each mapper did. */
class MLCompletionMappersPanel(@NlsSafe override val title: String, private val disposable: Disposable) : SideTabs.TabComponent {
  override val isEnabled: AtomicProperty<Boolean> = AtomicProperty(false)
  private val wholeStepTimeText = AtomicProperty("")
  private val items = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

  override val component: JComponent = JBScrollPane(panel {
    row { text("").bindText(wholeStepTimeText) }
    row { cell(items) }
  }.apply { border = PANEL_PADDING })

  /** Shows each proposal that a mapper changed, before and after. */
  suspend fun afterTransformations(before: List<MLCompletionProposal>, after: List<MLCompletionProposal>) {
    // zip pairs the proposals by position and stops at the shorter list. For example, before
    // ["a","b","c"] and after ["a","B"] give one change, b to B.
    val changed = before.zip(after).filter { (b, a) -> b.suggestion != a.suggestion }
    // When nothing changed, the panel stays as it was and nothing is added.
    if (changed.isEmpty()) return
    isEnabled.set(true)
    val components = changed.map { (b, a) -> ProposalComponentBuilder(disposable).setText(a.suggestion).setDescription("was: ${b.suggestion}").build() }
    withContext(Dispatchers.EDT) {
      components.forEach(items::add)
      items.revalidate()
    }
  }

  /**
   * Unlike afterTransformations, this does not enable the panel, so mapper lines alone leave the
   * title greyed.
   */
  suspend fun addMapper(diagnostics: MapperDiagnostics) {
    withContext(Dispatchers.EDT) {
      // For example: "trim: 2 of 5 changed, 0.125ms". The time is formatted to three decimals in
      // the default locale.
      items.add(JLabel("${diagnostics.name}: ${diagnostics.mappings.size} of ${diagnostics.invocations} changed, " +
                       "${String.format("%.3f", diagnostics.totalTimeMs)}ms"))
      items.revalidate()
    }
  }

  fun addWholeStepTime(duration: Duration) {
    // Sets only the bound header text and does not enable the panel.
    wholeStepTimeText.set("Whole step time: ${duration.inWholeMilliseconds}ms")
  }
}
