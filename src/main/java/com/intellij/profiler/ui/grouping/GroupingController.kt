package com.intellij.profiler.ui.grouping

import com.intellij.openapi.Disposable
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.model.rootNodeOfThisTree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * Commands are executed in background to avoid locking the EDT (especially on big trees).
 *
 * Operations in [GroupingController] act like a completion job.
 * For instance, if we apply the filter and then change the folding state, the controller waits until the filter application finishes and only
 * then processes the folding-state change.
 *
 * To get rid of synchronization problems, [GroupingController] must be the only way for applying grouping actions or changing the nodes
 * folding states.
 */
class GroupingController(
  private val project: Project,
  private val scope: CoroutineScope
) : Disposable {
  /** All processors of tree items: filters, tree visualizers, ... */
  private val groupingListeners: MutableList<GroupingListener> = mutableListOf()

  // a Channel here works as an unlimited FIFO queue
  private val actionsQueue = Channel<Job>(Channel.UNLIMITED)

  /**
   * A single consumer joins the queued jobs one at a time. Joining a lazy job starts it, so each
   * job begins only after the previous one completes.
   */
  init {
    scope.launch {
      for (job in actionsQueue) {
        job.join()
      }
    }
  }

  /**
   * All grouping commands are executed in background to keep UI responsive.
   * However, grouping commands and changing nodes folding state do write to the shared tree, therefore they must be synced with each other.
   * [actionsQueue] runs the queued jobs one after another in FIFO order.
   */
  fun execute(command: GroupingCommand, onCompletion: () -> Unit = {}) {
    WriteCommandAction.writeCommandAction(project).run<Throwable> {
      // 1. setup UI & models steps asynchronously in background but ordering requests in FIFO
      val job = send(executeJob(command, this))
      // Runs when the job completes, whether it finished normally or was cancelled.
      job.invokeOnCompletion { onCompletion.invoke() }

      // 2. undo steps
      UndoManager.getInstance(project).undoableActionPerformed(executeUndoAction(this, command))
    }
  }

  /**
   * Executes a computation [block] after grouping has been finished.
   */
  fun invokeAfterGroupingFinished(block: suspend () -> Unit) {
    // Queued behind all earlier commands, so the block runs only after they finish.
    send { block() }
  }

  /**
   * Executes a job asynchronously by a job queue for processing or cancelling grouping actions.
   */
  private fun send(block: suspend CoroutineScope.() -> Unit): Job {
    // LAZY keeps the job from running at launch. Only the queue consumer starts it, which
    // preserves FIFO order.
    val job = scope.launch(start = CoroutineStart.LAZY, block = block)
    // With an UNLIMITED channel, capacity never rejects the send. After dispose cancels the
    // channel, the job is never started.
    actionsQueue.trySend(job)
    return job
  }

  fun addGroupingListener(listener: GroupingListener) {
    groupingListeners.add(listener)
  }

  suspend fun groupFoldingStateChanged(group: FoldingNodesGroup<*>) {
    withUpdateIndicator {
      // just notify UI & re-run everything
      groupingListeners.forEach { listener ->
        checkCanceled()
        // Only listeners showing the same tree as the group are updated.
        if (group.rootNodeOfThisTree() == listener.currentRoot()) {
          // grouping listeners are independent: no needs to wait one listener for another
          launch {
            updateGroupingListener(listener, group)
          }
        }
      }
    }
  }

  suspend fun groupsFoldingStateChanged(groups: List<FoldingNodesGroup<*>>) {
    // An empty list returns without showing progress. The tree root is taken from the first group
    // only.
    val anyGroup = groups.firstOrNull() ?: return
    withUpdateIndicator {
      // just notify UI & re-run everything
      groupingListeners.forEach { listener ->
        checkCanceled()
        if (anyGroup.rootNodeOfThisTree() == listener.currentRoot()) {
          // grouping listeners are independent: no needs to wait one listener for another
          launch {
            updateGroupingListenerForGroups(listener, groups)
          }
        }
      }
    }
  }

  /**
   * Executes [action] under background progress
   */
  private suspend fun <T> withUpdateIndicator(action: suspend CoroutineScope.() -> T): T =
    withBackgroundProgress(project, commonProfilerMessage("profiler.update.views"), cancellable = false, action = action)

  override fun dispose() {
    scope.launch {
      // Cancelling the channel drops queued jobs that have not started and ends the consumer loop.
      actionsQueue.cancel()
      groupingListeners.clear()
    }
  }
}
