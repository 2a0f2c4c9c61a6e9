/*
 * Describes one row of the diagnostics request list: its id, state, kind, timing, client, cache
 * type and proposal counts. It also turns that row into the one-line text the list renderer shows.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions

import com.intellij.ml.inline.completion.impl.diagnostic.PluginCacheType
import java.time.Duration
import java.time.Instant

enum class DiagnosticItemType { COMPLETION, NEXT_EDIT }

/** One request in the diagnostics window's list. */
data class MLCompletionLogItem(
  val id: Long,
  val state: State,
  val itemType: DiagnosticItemType,
  val invokeTimestamp: Instant? = null,
  val resultTimestamp: Instant? = null,
  val client: String? = null,
  val pluginCacheType: PluginCacheType? = null,
  /** Proposals the model gave, and proposals left after the pipeline. */
  val results: Results = Results(null, null),
) {
  enum class State { IN_PROGRESS, SUCCEEDED, FAILED }

  data class Results(val first: Int?, val second: Int?)

  /**
   * Example: a succeeded completion with client "x", results (5, 2) and timestamps 120 ms apart
   * yields "Completion [SUCCEEDED] x 5 -> 2 in 120ms". A missing count prints as "-", and the
   * counts part is left out only when both counts are null.
   */
  fun presentation(): String = buildString {
    append(if (itemType == DiagnosticItemType.NEXT_EDIT) "Next edit" else "Completion")
    append(" [").append(state).append("]")
    client?.let { append(" ").append(it) }
    pluginCacheType?.let { append(" cache: ").append(it) }
    if (results.first != null || results.second != null) append(" ${results.first ?: "-"} -> ${results.second ?: "-"}")
    /**
     * The duration is shown only when both timestamps are known.
     */
    if (invokeTimestamp != null && resultTimestamp != null) append(" in ${Duration.between(invokeTimestamp, resultTimestamp).toMillis()}ms")
  }
}
