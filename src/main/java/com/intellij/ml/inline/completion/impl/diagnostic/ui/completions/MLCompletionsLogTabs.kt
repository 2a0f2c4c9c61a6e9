/*
 * Collects ML completion and next-edit session events into a diagnostic list, with a detail panel
 * for each request. Events from the listener registered in init become update objects on a bounded
 * channel. A coroutine in the diagnostics scope drains that channel in batches, but only while the
 * list is displayable. getOrCreateItem and the two update…Representation methods give a request id
 * its item and tab and then rewrite that item on the EDT. The id maps, the list model and the
 * filter are shared by those coroutine updates, the EDT selection listener and the toolbar
 * actions.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions

import com.intellij.icons.AllIcons
import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.ml.inline.completion.impl.diagnostic.AddCachedProposals
import com.intellij.ml.inline.completion.impl.diagnostic.ClientSelected
import com.intellij.ml.inline.completion.impl.diagnostic.CompletionInvoked
import com.intellij.ml.inline.completion.impl.diagnostic.FilterModelMessage
import com.intellij.ml.inline.completion.impl.diagnostic.IncompatibleUxMode
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditComputed
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditDiffShown
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditJumpShown
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditModelResponse
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditPromptComposed
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditProviderSelected
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionFinished
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionMessagePayload
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditTriggered
import com.intellij.ml.inline.completion.impl.diagnostic.PipelineStartsWith
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessagePayload
import com.intellij.ml.inline.completion.impl.diagnostic.SilentCompletion
import com.intellij.ml.inline.completion.impl.diagnostic.SkipReason
import com.intellij.ml.inline.completion.impl.diagnostic.addMLCompletionEventsListener
import com.intellij.ml.inline.completion.impl.diagnostic.ui.DiagnosticsUpdateService
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.MLCompletionLogItem.State.FAILED
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.MLCompletionLogItem.State.IN_PROGRESS
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.MLCompletionLogItem.State.SUCCEEDED
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.CompletionLogsListItemRenderer
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info.CompletionsWindowTabs
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info.NextEditWindowTab
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info.WindowTab
import com.intellij.ml.inline.completion.impl.diagnostic.ui.isMLCompletionDiagnosticsEnabled
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelResponse
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.util.Disposer
import com.intellij.ui.CollectionListModel
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.actionButton
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.speedSearch.FilteringListModel
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.BorderLayout
import java.time.Instant
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.ListSelectionModel
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * Every tab is created with the constructor's disposable as its parent, so tabs still alive at
 * dispose time are released through that parent, not through this object.
 */
class MLCompletionsLogTabs(private val disposable: Disposable) : Disposable {
  private companion object {
    /**
     * Cap on requests kept in the list; once 50 ids exist, each new id evicts the oldest before it
     * is added.
     */
    const val MAX_TABS = 50
    /**
     * Because the channel uses DROP_OLDEST, the 301st pending update discards the oldest one, so
     * trySend never reports a full buffer.
     */
    const val MAX_QUEUE_SIZE = 300
  }

  /**
   * Detail tab for each request id; the selection listener uses it to fill the right-hand panel.
   */
  internal val requestIdToTab = LinkedHashMap<Long, WindowTab>()
  /**
   * Holds the latest item value for each id; it is replaced after every update because items are
   * changed through copy.
   */
  private val requestIdToItem = LinkedHashMap<Long, MLCompletionLogItem>()
  /**
   * New items are inserted at index 0, so the last element is always the oldest request.
   */
  private val originalModel = CollectionListModel<MLCompletionLogItem>()
  internal var hideCanceled: Boolean = false
  /**
   * When set, events are queued even while the list isn't displayable; it is atomic because event
   * listeners read it outside the EDT.
   */
  internal val diagnosticsOnHidden = AtomicBoolean(false)

  internal val filteringModel = FilteringListModel(originalModel).also {
    it.setFilter {
      // With hideCanceled off, every item passes the filter; with it on, only FAILED items are
      // hidden.
      if (!this.hideCanceled) return@setFilter true
      it.state != FAILED
    }
  }

  private val completionsListView = JBList(filteringModel).apply {
    cellRenderer = CompletionLogsListItemRenderer
    selectionMode = ListSelectionModel.SINGLE_SELECTION
    addListSelectionListener(object : ListSelectionListener {
      override fun valueChanged(e: ListSelectionEvent) {
        // The panel is cleared first, so an empty selection or an id with no tab leaves the detail
        // area blank.
        completionCurrentPanel.removeAll()
        val selected = this@apply.selectedValue ?: return
        val tab = requestIdToTab[selected.id] ?: return
        completionCurrentPanel.add(tab.component, BorderLayout.CENTER)
        completionCurrentPanel.revalidate()
        completionCurrentPanel.repaint()
      }
    })
  }

  private val updateQueue = Channel<suspend () -> Unit>(capacity = MAX_QUEUE_SIZE, BufferOverflow.DROP_OLDEST)

  private var drainJob: Job? = null

  private fun addCompletionMessage(message: SessionMessage) {
    // Events are dropped while the list isn't displayable, unless collecting while hidden is
    // enabled.
    if (!completionsListView.isDisplayable && !diagnosticsOnHidden.get()) return
    updateQueue.trySend(AddCompletionMessageUpdate(message, this)).getOrThrow()
  }

  private fun addNextEditMessage(message: NextEditSessionMessage) {
    if (!completionsListView.isDisplayable && !diagnosticsOnHidden.get()) return
    updateQueue.trySend(AddNextEditMessageUpdate(message, this)).getOrThrow()
  }

  /**
   * Returns the stored item for an id, or registers a new tab and IN_PROGRESS item, with the
   * eviction check happening first. Example: with 50 ids stored, a 51st id removes the bottom
   * entry, so 50 remain.
   */
  internal suspend fun getOrCreateItem(id: Long, itemType: DiagnosticItemType): MLCompletionLogItem {
    val current = requestIdToItem[id]
    if (current != null) return current
    if (requestIdToItem.size >= MAX_TABS) {
      removeAndDisposeLastTab()
    }
    val tab = when (itemType) {
      DiagnosticItemType.COMPLETION -> CompletionsWindowTabs(disposable)
      DiagnosticItemType.NEXT_EDIT -> NextEditWindowTab(disposable)
    }
    requestIdToTab[id] = tab
    val item = MLCompletionLogItem(id, IN_PROGRESS, itemType)
    requestIdToItem[id] = item
    // The list model is only changed on the EDT; the maps are updated before this switch.
    withContext(Dispatchers.EDT) {
      originalModel.add(0, item)
    }
    return item
  }

  internal suspend fun removeAndDisposeLastTab() {
    withContext(Dispatchers.EDT) {
      // Evicts the bottom entry, which is the oldest id because insertion happens at index 0.
      val lastRequestId = originalModel.items.last().id
      requestIdToTab.remove(lastRequestId)?.let { Disposer.dispose(it) }
      requestIdToItem.remove(lastRequestId)
      originalModel.remove(originalModel.size - 1)
      // Forces the list to refresh after the removal.
      completionsListView.updateUI()
    }
  }

  @RequiresEdt
  internal fun removeAndDisposeAllTabs() {
    // Disposes every tab and empties both maps and the model; it must run on the EDT because it
    // changes the Swing model.
    requestIdToTab.values.forEach { Disposer.dispose(it) }
    requestIdToTab.clear()
    requestIdToItem.clear()
    originalModel.removeAll()
  }

  /**
   * Maps a payload to a copied item; a null result means nothing visible changed, so it returns
   * before touching the model. Example: ResultProposals with 0 proposals gives FAILED, second
   * count 0 and no timestamp; with 3 it gives SUCCEEDED and second count 3.
   */
  internal suspend fun updateCompletionItemRepresentation(item: MLCompletionLogItem, payload: SessionMessagePayload) {
    val updated = when (payload) {

      is CompletionInvoked -> item.copy(invokeTimestamp = payload.timestamp)
      is ClientSelected -> item.copy(client = payload.name)
      is AddCachedProposals -> item.copy(pluginCacheType = payload.pluginCacheType)

      is PipelineStartsWith -> item.copy(results = item.results.copy(first = payload.proposals.size))
      is ResultProposals -> item.copy(
        state = if (payload.proposals.isEmpty()) FAILED else SUCCEEDED,
        results = item.results.copy(second = payload.proposals.size),
        resultTimestamp = if (payload.proposals.isEmpty()) null else payload.timestamp
      )

      is SilentCompletion, IncompatibleUxMode -> item.copy(state = FAILED)
      is SkipReason -> item.copy(state = FAILED)

      is FilterModelMessage ->
        if (payload.response.decision == RelevanceModelResponse.Decision.SKIP) {
          item.copy(state = FAILED)
        } else {
          null
        }
      else -> null
    } ?: return
    withContext(Dispatchers.EDT) {
      // item must be the value currently held in the model (the one stored in requestIdToItem), or
      // the index lookup won't find it.
      val index = originalModel.getElementIndex(item)
      originalModel.setElementAt(updated, index)
      // Selecting the updated row makes the detail panel follow the request that changed most
      // recently.
      completionsListView.setSelectedValue(updated, false)
    }
    // Stores the new value so the next payload for this id copies from it, not from the stale
    // item.
    requestIdToItem[item.id] = updated
  }

  internal suspend fun updateNextEditItemRepresentation(item: MLCompletionLogItem, payload: NextEditSessionMessagePayload) {
    val updated = when (payload) {
      is NextEditPromptComposed -> {
        // next edit items are shown under the "NES" client
        item.copy(client = "NES")
      }
      is NextEditProviderSelected -> {
        // A provider id only fills in an empty client, so once NextEditPromptComposed has set
        // "NES", later provider events are ignored.
        if (item.client.isNullOrEmpty()) {
          item.copy(client = payload.providerId)
        } else {
          null
        }
      }
      is NextEditComputed -> {
        // The diff count is used for both result counts.
        item.copy(results = MLCompletionLogItem.Results(payload.diffs, payload.diffs))
      }
      is NextEditJumpShown -> item.copy(state = SUCCEEDED)
      is NextEditDiffShown -> item.copy(state = SUCCEEDED)
      is NextEditModelResponse -> {
        // An empty generation marks the request FAILED; a non-empty one changes nothing here.
        if (payload.generation.isEmpty()) {
          item.copy(state = FAILED)
        } else {
          null
        }
      }
      is NextEditSessionFinished -> {
        // IN_PROGRESS becomes FAILED only if no diff and no jump was shown. Example: shownDiffs=1
        // and shownJumps=0 gives SUCCEEDED with the current time. SUCCEEDED only gets a new
        // timestamp, and FAILED stays FAILED.
        when (item.state) {
          IN_PROGRESS -> {
            if (payload.shownDiffs <= 0 && payload.shownJumps <= 0) {
              item.copy(state = FAILED)
            } else {
              item.copy(state = SUCCEEDED, resultTimestamp = Instant.now())
            }
          }
          SUCCEEDED -> item.copy(resultTimestamp = Instant.now())
          FAILED -> item.copy(state = FAILED)
        }
      }
      is NextEditTriggered -> item.copy(invokeTimestamp = Instant.now())
      else -> null
    } ?: return
    withContext(Dispatchers.EDT) {
      val index = originalModel.getElementIndex(item)
      originalModel.setElementAt(updated, index)
      completionsListView.setSelectedValue(updated, false)
    }
    requestIdToItem[item.id] = updated
  }

  /**
   * Initialized after completionsListView, but it is only read inside the selection listener,
   * which runs after construction.
   */
  private val completionCurrentPanel = BorderLayoutPanel()

  /**
   * Horizontal splitter giving a quarter of the width to the toolbar and list; the detail panel
   * takes the rest.
   */
  val component: JComponent = object : OnePixelSplitter(false, .25f) {
    init {
      firstComponent = panel {
        row(MLCompletionMessageBundle.message("ml.completion.diagnostics.buttons.row.title")) {
          actionButton(
            HideFailedRequestsAction(
              this@MLCompletionsLogTabs,
              MLCompletionMessageBundle.message("ml.completion.diagnostics.hide.failed"),
              AllIcons.Run.ShowIgnored)
          )
          actionButton(
            CollectWhileHiddenAction(
              this@MLCompletionsLogTabs,
              MLCompletionMessageBundle.message("ml.completion.diagnostics.on.hidden"),
              AllIcons.Debugger.Db_field_breakpoint
            )
          )
          actionButton(
            ClearRequestsAction(
              this@MLCompletionsLogTabs,
              MLCompletionMessageBundle.message("ml.completion.diagnostics.clear"),
              AllIcons.General.Delete
            )
          )
        }
        separator()
        row {
          // The list scrolls inside a borderless pane that fills the resizable row.
          cell(JBScrollPane(completionsListView).apply { this.border = null })
            .resizableColumn()
            .align(Align.FILL)
        }.resizableRow()
      }
      secondComponent = completionCurrentPanel
    }
  }

  init {
    // With diagnostics disabled, no listener or drain job exists, so the list stays empty.
    if (isMLCompletionDiagnosticsEnabled()) {
      // The listener is registered with this object as its parent, so it lives exactly as long as
      // this object.
      addMLCompletionEventsListener(object : MLCompletionEventListener {
        override fun onEvent(event: MLCompletionEvent) {
          if (event is SessionMessage) addCompletionMessage(event)
          else if (event is NextEditSessionMessage) addNextEditMessage(event)
        }
      }, this)
      // drain queued updates in batches while the list is displayable
      drainJob = DiagnosticsUpdateService.getInstance().diagnosticsScope.launch {
        while (isActive) {
          // While hidden, the loop checks once per second and leaves queued updates in the
          // channel, up to 300.
          if (!completionsListView.isDisplayable) {
            delay(1000)
            continue
          }
          // Suspends until at least one update arrives.
          val cur = updateQueue.receive()
          var toProcess: (suspend () -> Unit)? = cur
          while (toProcess != null) {
            toProcess()
            // tryReceive takes the remaining updates without suspending, so the whole backlog runs
            // as one batch.
            toProcess = updateQueue.tryReceive().getOrNull()
          }
          // The pause between batches groups updates that arrive close together.
          delay(300)
        }
      }
    }
  }

  /**
   * Tabs are created with the outer disposable as parent, and the listener is registered with this
   * object; only the drain loop is cancelled here.
   */
  override fun dispose() {
    // Only the drain loop is cancelled here; pending channel entries are left unprocessed.
    drainJob?.cancel()
  }
}
