/*
 * Fills the diagnostics tool window with two tabs: a completions tab backed by
 * MLCompletionsLogTabs, and a plain text log of events. Both the tabs object and the event
 * listener are tied to the tool window's disposable, so they are released when the window's
 * content goes away. The log gets lines only if the registry flag is on when this content is
 * created.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui

import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.addMLCompletionEventsListener
import com.intellij.ml.inline.completion.impl.diagnostic.toTextMessage
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.MLCompletionsLogTabs
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.content.ContentFactory
import java.time.Instant
import javax.swing.JTextArea
import javax.swing.SwingUtilities

/** The diagnostics window: the steps of each completion request, and a text log of all events. */
class MLCompletionDiagnosticsToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val contentFactory = ContentFactory.getInstance()
    // The tabs get the tool window's disposable and are also registered as its child, so Disposer
    // disposes them together with the window.
    val tabs = MLCompletionsLogTabs(toolWindow.disposable)
    Disposer.register(toolWindow.disposable, tabs)
    toolWindow.contentManager.addContent(
      contentFactory.createContent(tabs.component, MLCompletionMessageBundle.message("ml.completion.diagnostics.tab.completions"), false))

    val log = JTextArea().apply { isEditable = false }
    // The flag is read once here. Turning it on later does not attach a listener to a window that
    // already exists, and the log tab is added either way, just left empty.
    if (isMLCompletionDiagnosticsEnabled()) {
      addMLCompletionEventsListener(MLCompletionEventListener { event: MLCompletionEvent ->
        val message = event.toTextMessage() ?: return@MLCompletionEventListener
        // invokeLater keeps the text area's changes on the Swing event thread whatever thread
        // calls the listener. Each line is the ISO-8601 instant of the timestamp, then the feature
        // type in brackets, then the text.
        SwingUtilities.invokeLater { log.append("${Instant.ofEpochMilli(message.timestamp)} [${message.featureType}] ${message.text}\n") }
      }, toolWindow.disposable)
    }
    toolWindow.contentManager.addContent(
      contentFactory.createContent(JBScrollPane(log), MLCompletionMessageBundle.message("ml.completion.diagnostics.tab.log"), false))
  }
}
