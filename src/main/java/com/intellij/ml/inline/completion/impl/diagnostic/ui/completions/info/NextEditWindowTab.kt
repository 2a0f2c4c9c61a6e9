/*
 * Shows the diagnostic messages of one next-edit session as side tabs, one panel per stage:
 * trigger, context and prompt, model inference, target file and filters. The tab registers itself
 * under the given parent disposable and passes itself to each panel as its parent. `addMessage`
 * sends each message to the panel for its type, then refreshes which tab is selected.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.diagnostic.NextEditComputed
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditContextComposed
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditDiffAccepted
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditDiffShown
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditJumpAccepted
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditJumpShown
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditModelResponse
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditPromptComposed
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditProviderSelected
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionFinished
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionInvalidState
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionMessagePayload
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditTargetFile
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditTriggered
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

import javax.swing.JComponent

internal class NextEditWindowTab(parentDisposable: Disposable) : WindowTab {
  init {
    // Registered in the first init block, so disposing the parent also disposes this tab.
    Disposer.register(parentDisposable, this)
  }

  private val tabsPanel = SideTabs()
  override val component: JComponent = tabsPanel.component
  /**
   * Starts with an empty title, which is filled with the trigger name once a NextEditTriggered
   * message arrives.
   */
  private val triggerPanel = NextEditTriggerPanel("", this)
  private val contextPanel = NextEditContextPanel("Context & Prompt", this)
  private val modelInferencePanel = NextEditInferencePanel("Model Inference", this)
  private val filterPanel = NextEditFilterPanel("Filters", this)
  private val targetFilePanel = NextEditTargetFilePanel("Target file", this)

  init {
    // Insertion order sets the tab order, so the target-file tab comes before the filters tab even
    // though the filters panel is declared first.
    tabsPanel.insert(triggerPanel)
    tabsPanel.insert(contextPanel)
    tabsPanel.insert(modelInferencePanel)
    tabsPanel.insert(targetFilePanel)
    tabsPanel.insert(filterPanel)
  }

  /**
   * Must run off the UI thread and inside a coroutine; each call handles one message, and messages
   * may come in any order.
   */
  @RequiresBackgroundThread
  suspend fun addMessage(message: NextEditSessionMessagePayload) {
    // The `when` covers each payload subtype, and the empty branches drop the kinds this view does
    // not show.
    when (message) {
      is NextEditTriggered -> {
        triggerPanel.title = message.trigger.name
      }
      is NextEditProviderSelected -> {
      }
      is NextEditPromptComposed -> {
        contextPanel.addPrompt(message.prompt)
      }
      is NextEditContextComposed -> {
        contextPanel.addContext(message.payload)
      }
      is NextEditModelResponse -> {
        modelInferencePanel.addModelResponse(message)
      }
      is NextEditComputed -> {}
      is NextEditDiffShown -> {}
      is NextEditDiffAccepted -> {}
      is NextEditJumpShown -> {}
      is NextEditJumpAccepted -> {}
      is NextEditSessionInvalidState -> {}
      is NextEditSessionFinished -> {
        // Only metrics that are non-null reach their panels; a missing value leaves the panel as
        // it was.
        message.performanceMetrics.clientExecutionTime?.let { modelInferencePanel.addModelInferenceTime(it) }
        message.performanceMetrics.iterationFilterTime?.let(filterPanel::setFilterTime)
        message.filterReason?.let(filterPanel::setFilterReason)
        message.performanceMetrics.contextCollectionTime?.let(contextPanel::setContextCollectionLabel)
        message.performanceMetrics.totalExecutionTime
      }
      is NextEditTargetFile -> targetFilePanel.addTargetFile(message)
    }
    // Runs after every message, including the ignored kinds, so the selected tab is updated on
    // each call.
    tabsPanel.selectLastEnabled()
  }

  override fun dispose() {}
}
