/*
 * Holds the small actions of the completions tab: two suspend closures that route one session
 * event to its request, and three toolbar actions. The actions change the tab's filter, its
 * collection flag and its contents. Each update closure gets or creates the list row for the
 * request id, then forwards the payload to that request's tab if the tab is of the matching kind,
 * then redraws the row from the payload. All of them work directly on state owned by
 * MLCompletionsLogTabs.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions

import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info.CompletionsWindowTabs
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info.NextEditWindowTab
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAwareAction
import javax.swing.Icon

/** Adds a completion event to the row and the tab of its request. */
internal class AddCompletionMessageUpdate(
  private val message: SessionMessage,
  private val tabs: MLCompletionsLogTabs,
) : suspend () -> Unit {
  override suspend fun invoke() {
    // If the request's tab is missing or is not a CompletionsWindowTabs, the as? cast yields null
    // and the payload reaches no tab. The row is still updated.
    val item = tabs.getOrCreateItem(message.requestId, DiagnosticItemType.COMPLETION)
    (tabs.requestIdToTab[message.requestId] as? CompletionsWindowTabs)?.addMessage(message.payload)
    tabs.updateCompletionItemRepresentation(item, message.payload)
  }
}

/** Adds a next-edit event to the row and the tab of its session. */
internal class AddNextEditMessageUpdate(
  private val message: NextEditSessionMessage,
  private val tabs: MLCompletionsLogTabs,
) : suspend () -> Unit {
  override suspend fun invoke() {
    // Same order as the completion update, but the tab must be a NextEditWindowTab and the row is
    // drawn as a next edit.
    val item = tabs.getOrCreateItem(message.requestId, DiagnosticItemType.NEXT_EDIT)
    (tabs.requestIdToTab[message.requestId] as? NextEditWindowTab)?.addMessage(message.payload)
    tabs.updateNextEditItemRepresentation(item, message.payload)
  }
}

/** Hides the requests that gave nothing. */
internal class HideFailedRequestsAction(private val tabs: MLCompletionsLogTabs, text: String, icon: Icon) :
  ToggleAction(text, null, icon) {
  override fun isSelected(e: AnActionEvent): Boolean = tabs.hideCanceled

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    tabs.hideCanceled = state
    // Setting the flag alone does not change the rows already shown; refilter makes the filtering
    // model apply it to them.
    tabs.filteringModel.refilter()
  }
}

/** Keeps collecting events while the window is hidden. */
internal class CollectWhileHiddenAction(private val tabs: MLCompletionsLogTabs, text: String, icon: Icon) :
  ToggleAction(text, null, icon) {
  override fun isSelected(e: AnActionEvent): Boolean = tabs.diagnosticsOnHidden.get()

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    tabs.diagnosticsOnHidden.set(state)
  }
}

/** Removes every request from the window. */
internal class ClearRequestsAction(private val tabs: MLCompletionsLogTabs, text: String, icon: Icon) :
  DumbAwareAction(text, null, icon) {
  override fun actionPerformed(e: AnActionEvent) {
    // Delegates to the tabs object, which both removes and disposes every request's tab.
    tabs.removeAndDisposeAllTabs()
  }
}
