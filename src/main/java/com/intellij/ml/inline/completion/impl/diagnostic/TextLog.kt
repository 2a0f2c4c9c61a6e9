/*
 * Turns completion diagnostic events into readable TextMessage log entries. A TextMessage is
 * returned unchanged, session payloads are formatted by payload kind, next-edit payloads go to a
 * separate formatter, and any other event yields null. A session payload whose kind produces no
 * text, or whose formatting yields null, also makes the result null, so no message is logged for
 * it. Each message is stamped with the current wall-clock time and tagged Completion or NextEdit
 * depending on which path built it.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
fun MLCompletionEvent.toTextMessage(): TextMessage? {
  // Three branches return at once; only SessionMessage falls through, with its payload bound for
  // the formatting below.
  val payload = when (this) {
    is TextMessage -> return this
    is SessionMessage -> this.payload
    is NextEditSessionMessage -> return this.payload.toTextMessage()
    else -> return null
  }
  val text = when (payload) {
    is Analyzed -> "Analyzing for all ${payload.proposals.size} suggestions took ${payload.duration}ms"
    is Grouped -> buildString {
      // A group of size 1 is a proposal that absorbed nothing, so only real merges are listed;
      // with none, buildString yields an empty string rather than null, and a message is still
      // produced.
      val groups = payload.groups.entries.filter { it.value.size != 1 }
      if (groups.isNotEmpty()) {
        appendLine("Some elements were grouped")
        for (group in groups) {
          append("\t${group.key.suggestion} <- ${group.value.map { it.suggestion }}\n")
        }
      }
    }
    is Mappings -> buildString {
      // zip pairs proposals by position and drops any surplus from the longer list; only pairs
      // whose suggestion text actually changed are kept.
      val changed = payload.before.zip(payload.after).filter { (before, after) ->
        before.suggestion != after.suggestion
      }
      if (changed.isNotEmpty()) {
        // Padding old suggestions to the longest aligns the arrows, e.g. "ab" and "abcd" give
        // width 4, so "ab" prints as "ab  ".
        val maxOldLen = changed.maxOf { (it, _) -> it.suggestion.length }
        appendLine("Some elements were transformed due to Mapping")
        for ((before, after) in changed) {
          appendLine("\t${before.suggestion.padEnd(maxOldLen)} -> ${after.suggestion}")
        }
      }
    }
    is AddCachedProposals -> null
    is CaretCustomLanguage -> "Caret custom language is ${payload.language}"
    is JsonSchemaLength -> "Length of JSON schema used in enricher: ${payload.schemaLength}"
    is ContextMessage -> "Context assembled in ${payload.timeToAssemble.inWholeMilliseconds}ms"
    is CompletionInvoked -> "Completion invoked"
    is SilentCompletion -> "Silent completion"
    is ClientSelected -> "Client selected ${payload.name}"
    is AnalyzedFilteringCompleted -> "Analyzed filtering took ${payload.duration.inWholeMilliseconds}ms"
    is FilteredAnalyzed -> {
      // Proposals with no matching filters are dropped first; if none remain, formatFilterReasons
      // returns null and the whole call returns null.
      payload.items.filterValues { it.isNotEmpty() }
        .formatFilterReasons()
    }
    is RawFilteringCompleted -> "Raw filtering took ${payload.duration.inWholeMilliseconds}ms"
    is FilteredRaw -> {
      payload.items.filterValues { it.isNotEmpty() }
        .formatFilterReasons()
    }
    is ModelInferred -> "Model inferred with generation_id ${payload.generationId} in ${payload.duration.inWholeMilliseconds}ms"
    is Mapper -> "Mapper '${payload.mapperDiagnostics.name}' took ${String.format("%.3f", payload.mapperDiagnostics.totalTimeMs)}ms and transformed ${payload.mapperDiagnostics.mappings.size} out of ${payload.mapperDiagnostics.invocations} variants"
    is ResultProposals -> "Result proposals:\n" + payload.proposals.joinToString("\n") { it.suggestion }
    is SkipReason -> "Skip due to ${payload.reason}"
    is PipelineStartsWith -> buildString {
      append("Got ${payload.proposals.size} raw ML proposals").appendLine()
      // maxOf needs at least one proposal; the width pads each suggestion so the bracketed
      // descriptions line up.
      val maxLen = payload.proposals.maxOf { it.suggestion.length }
      for (proposal in payload.proposals) {
        // The describe overload prints the score for raw proposals and correctness plus suffix for
        // analyzed ones.
        appendLine("\t${proposal.suggestion.padEnd(maxLen)} [${describe(proposal)}]")
      }
    }
    is FilterModelMessage -> "Filter model (state=${payload.state}) for ${payload.proposal.suggestion} executed with ${payload.response}. Should pass=${payload.pass}, took ${payload.duration.inWholeMilliseconds}ms"
    is TriggerModelOutcome -> "Trigger model pass: ${payload.isPass}. $payload"
    is MultilineApplicability -> "Multi-line can be requested: ${payload.result}"
    is ProposalForFilterModel -> null
    is IncompatibleUxMode -> "Cannot show a completion because of incompatible UX mode"
    is IsComment -> "The completion is in a comment"
  } ?: return null
  // Reached only with non-null text; the timestamp is when the text was built, not when the event
  // happened.
  return TextMessage(text, System.currentTimeMillis(), MLCompletionLogger.FeatureType.Completion)
}

/**
 * Only the first filter that rejected each proposal is printed, and callers remove empty lists
 * first, so first() has an element; an empty map gives null so nothing is logged.
 */
private fun Map<out MLCompletionProposal, List<ProposalFilter>>.formatFilterReasons() = if (isEmpty()) null else entries.joinToString(
  separator = "\n",
  prefix = "Some elements were filtered:\n"
) { (proposal, filters) ->
  "${proposal.suggestion} <- ${filters.first()}"
}

private fun describe(proposal: RawMLCompletionProposal) = buildString {
  append("score: ${proposal.score}")
}

private fun describe(proposal: AnalyzedMLCompletionProposal) = buildString {
  append("correctness: ${proposal.correctnessState}, suffix: ${proposal.suffix.presentation}")
}

/**
 * The when has no else branch, so every next-edit payload kind maps to text and this path never
 * returns null.
 */
private fun NextEditSessionMessagePayload.toTextMessage(): TextMessage {
  // The accepted-diff index is shown one-based next to the total.
  val text = when (this) {
    is NextEditTriggered -> "Triggered by $trigger"
    is NextEditProviderSelected -> "Provider selected $providerId"
    is NextEditContextComposed -> "Context composed"
    is NextEditPromptComposed -> "Prompt composed"
    is NextEditModelResponse -> "Model response received"
    is NextEditTargetFile -> "Target file computed, ${after.length} characters"
    is NextEditComputed -> {
      "Computed $diffs diffs, total insert length: $totalInsertLength, total delete length: $totalDeleteLength"
    }
    is NextEditJumpShown -> "Jump shown"
    is NextEditJumpAccepted -> "Jump accepted to the next diff"
    is NextEditDiffShown -> "Diff shown: startOffset=$startOffset, endOffset=$endOffset"
    is NextEditDiffAccepted -> {
      "Diff accepted: ${index + 1} out of $totalDiffs, ($insertedLength) inserted, ($deletedLength) deleted"
    }
    is NextEditSessionFinished -> "Session finished: $finishType"
    is NextEditSessionInvalidState -> "Error! Session is invalid: $message"
  }
  return TextMessage(text, System.currentTimeMillis(), MLCompletionLogger.FeatureType.NextEdit)
}
