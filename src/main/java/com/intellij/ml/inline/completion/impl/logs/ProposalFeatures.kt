/*
 * Declares two groups of inline-completion log fields, each tied to one logging phase through
 * PhasedLogs. The first group holds the shown proposal's ids and the cached prefix length, for the
 * provider-finishing phase. The second measures an analyzed proposal in the phase before the
 * filter model runs. Fields are registered once, when each object is created. getFor then turns
 * one proposal, its document and the caret offset into the event pairs for that second phase.
 */
package com.intellij.ml.inline.completion.impl.logs

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.logs.PhasedLogs
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiFile

/** Fields of the proposal that is shown. */
object ProposalFeatures : PhasedLogs(InlineCompletionLogsContainer.Phase.PROVIDER_FINISHING) {
  val PROPOSAL_ID = register(EventFields.Long("proposal_id", "Unique id of the shown proposal"))
  val USED_GENERATION_ID = register(EventFields.Long("used_generation_id", "Generation id of the shown proposal"))
  val CACHED_TRIMMED_PREFIX_LENGTH = register(EventFields.Int("cached_trimmed_prefix_length", "Characters of a cached proposal already typed"))
}

/** Fields of an analyzed proposal before the local filter model sees it. */
object AnalyzedProposalLogs : PhasedLogs(InlineCompletionLogsContainer.Phase.POSTPROCESSING_BEFORE_FILTER_MODEL) {
  /**
   * These fields are private, so values for them come only from getFor.
   */
  private val LENGTH = register(EventFields.Int("proposal_length", "Length of the proposal"))
  private val LINES = register(EventFields.Int("proposal_lines", "Number of lines in the proposal"))
  private val CORRECTNESS_TIME = register(EventFields.Int("correctness_time", "Time of the correctness analysis in milliseconds"))
  private val HAS_CRITICAL_ERRORS = register(EventFields.Boolean("has_critical_errors", "The analysis found critical errors"))
  private val SCORE = register(EventFields.Double("proposal_score", "Score of the proposal"))
  private val LINE_SUFFIX_LENGTH = register(EventFields.Int("line_suffix_length", "Characters after the caret on its line"))

  /**
   * Builds one pair per field. The critical-errors pair is dropped unless the correctness state is
   * Analyzed, and the score pair is dropped when the details hold no normalized generation score,
   * so the list has four to six entries. originalFile is not read.
   */
  fun getFor(proposal: AnalyzedMLCompletionProposal, document: Document, offset: Int, originalFile: PsiFile): List<EventPair<*>> {
    val state = proposal.correctnessState
    // Worked example for the last pair: with the caret at offset 10 on a line ending at offset 25,
    // the suffix length is 15. lines() counts "a\nb" as 2 and an empty suggestion as 1.
    return listOfNotNull(
      LENGTH.with(proposal.suggestion.length),
      LINES.with(proposal.suggestion.lines().size),
      CORRECTNESS_TIME.with(proposal.correctnessTime),
      (state as? CorrectnessAnalysisState.Analyzed)?.let { HAS_CRITICAL_ERRORS.with(it.hasCriticalErrors(it.errors())) },
      proposal.details[MLCompletionProposalsDetails.NORMALIZED_GENERATION_SCORE]?.let { SCORE.with(it) },
      LINE_SUFFIX_LENGTH.with(document.getLineEndOffset(document.getLineNumber(offset)) - offset),
    )
  }
}
