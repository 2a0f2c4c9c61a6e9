// Stand-in for the host platform's inline completion session logs: the fields of one session, by phase, logged as one in-memory usage event.
package com.intellij.codeInsight.inline.completion.logs

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/** The fields logged in one phase of a session. */
abstract class PhasedLogs(val phase: InlineCompletionLogsContainer.Phase) {
  val fields: MutableList<EventField<*>> = CopyOnWriteArrayList()

  fun <F : EventField<*>> register(field: F): F = field.also { fields.add(it) }

  @JvmName("registerThis")
  fun <F : EventField<*>> F.register(): F = register(this)
}

/** Gives the phased field groups of a plug-in. */
interface InlineCompletionSessionLogsEP {
  val logGroups: List<PhasedLogs>
}

/** The fields logged for the session of an editor. */
class InlineCompletionLogsContainer {
  enum class Phase { INLINE_API_STARTING, CONTEXT_COLLECTION, COMPLETION_MODEL_EXECUTION, POSTPROCESSING_BEFORE_FILTER_MODEL, PROVIDER_FINISHING }

  private val logs = CopyOnWriteArrayList<EventPair<*>>()
  private val pending = CopyOnWriteArrayList<Deferred<List<EventPair<*>>>>()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /** Whether the session is logged with all its fields rather than a sample. */
  @Volatile
  var isFullLogs: Boolean = false
    private set

  fun add(pair: EventPair<*>) {
    logs.add(pair)
  }

  /** Computes fields in the background; [awaitLogs] waits for them. */
  fun addAsync(block: suspend () -> List<EventPair<*>>) {
    pending.add(scope.async { block() })
  }

  fun forceFullLogs() {
    isFullLogs = true
  }

  /** The share of sessions with full logs for cloud providers, which always log fully here. */
  fun setCloudLogsShare() {
    isFullLogs = true
  }

  /** Every field logged so far, once the background ones are computed. */
  suspend fun awaitLogs(): List<EventPair<*>> {
    while (pending.isNotEmpty()) logs.addAll(pending.removeAt(0).await())
    return logs.toList()
  }

  /** Records the session's fields as one usage-statistics event, once the background ones are computed. */
  suspend fun logSession() {
    SESSION_GROUP.record("session", awaitLogs().associate { it.recorded() } + ("full_logs" to isFullLogs))
  }

  companion object {
    private val SESSION_GROUP = com.intellij.internal.statistic.eventLog.EventLogGroup("inline.completion.v2", 1)

    @JvmField
    val KEY: Key<InlineCompletionLogsContainer> = Key.create("inline.completion.logs.container")

    @JvmStatic
    fun get(editor: Editor): InlineCompletionLogsContainer? = editor.getUserData(KEY)
  }
}
