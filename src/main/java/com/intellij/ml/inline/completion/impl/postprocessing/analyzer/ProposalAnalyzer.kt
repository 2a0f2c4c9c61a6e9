/*
 * Checks proposals for errors before they are filtered. SequentialProposalsAnalyzer hands
 * AnalyzeUntilFirstAllowed a list with one null slot per proposal. It runs it inside a coroutine
 * scope, so analyze returns only after that work finishes. Each proposal is checked by a
 * ProposalAnalyzer bound to the request's file, editor and offset. CorrectnessAnalysisState tells
 * whether a check ran and which errors it found. MLProposalSuffixComputer works out which text on
 * the caret's line remains after a proposal.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.analyzer

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import kotlinx.coroutines.coroutineScope
import org.jetbrains.annotations.ApiStatus

/** Checks one proposal for errors. */
@ApiStatus.Internal
interface ProposalAnalyzer {
  fun analyze(proposal: RawMLCompletionProposal, redCodePolicy: RedCodePolicy, sessionLogger: MLCompletionSessionEventsReporter?): AnalyzedMLCompletionProposal
}

/** What the error check of a proposal found. */
@ApiStatus.Internal
sealed interface CorrectnessAnalysisState {
  fun errors(): List<CorrectnessError>

  /**
   * Judges only the list passed in, not this state's errors(); an empty list gives false.
   */
  fun hasCriticalErrors(errors: List<CorrectnessError>): Boolean = errors.any { it.severity == Severity.CRITICAL }

  /** The check could not run. */
  object Unknown : CorrectnessAnalysisState {
    /**
     * No check ran, so no errors are known; an empty list here does not mean the proposal was
     * found correct.
     */
    override fun errors(): List<CorrectnessError> = emptyList()
    override fun toString(): String = "Unknown"
  }

  data class Analyzed(val enrichment: SuggestionEnricher.Enrichment) : CorrectnessAnalysisState {
    /**
     * Only the enrichment's special ranges that are CorrectnessError count; ranges of any other
     * kind are ignored.
     */
    override fun errors(): List<CorrectnessError> = enrichment.specialRanges.filterIsInstance<CorrectnessError>()
  }
}

/** The text that stays after a proposal once it is inserted. */
@ApiStatus.Internal
data class MLProposalSuffix(val presentation: String)

/**
 * Computes the text from the caret to the end of its line and lets the language kit's enclosures
 * decide what of it stays after the proposal.
 */
@ApiStatus.Internal
class MLProposalSuffixComputer(private val kit: MLCompletionLanguageKit, file: PsiFile, private val editor: Editor, private val offset: Int) {
  fun getSuffix(proposal: RawMLCompletionProposal): MLProposalSuffix {
    val document = editor.document
    // With line "foo(|bar)" and the offset at |, lineSuffix is "bar)"; getLineEndOffset excludes
    // the line separator. An offset outside the document makes substring throw.
    val lineSuffix = document.text.substring(offset, document.getLineEndOffset(document.getLineNumber(offset)))
    return MLProposalSuffix(kit.enclosures.getSuffix(proposal.suggestion, lineSuffix))
  }
}

/** Checks the proposals in turn and stops at the first one that [redCodePolicy] allows. */
@ApiStatus.Internal
class SequentialProposalsAnalyzer(
  val parameters: MLCompletionParameters,
  val redCodePolicy: RedCodePolicy,
  val sessionLogger: MLCompletionSessionEventsReporter?,
  private val kit: MLCompletionLanguageKit,
) {
  /**
   * Gives a new analyzer on each call, bound to the request's file, editor and offset.
   */
  fun createSingleSuggestionAnalyzer(): ProposalAnalyzer = MLCompletionAnalyzer(kit, parameters.file, parameters.editor, parameters.offset)

  /** The analyzed proposals by index; those after the first allowed one stay null. */
  suspend fun analyze(proposals: List<RawMLCompletionProposal>): List<AnalyzedMLCompletionProposal?> {
    // One slot per proposal in input order, all null until checked.
    val analyzed = MutableList<AnalyzedMLCompletionProposal?>(proposals.size) { null }
    // coroutineScope returns only after every coroutine started in it completes, so the list is
    // final when returned. A failure in one child cancels the others and is rethrown here.
    coroutineScope { AnalyzeUntilFirstAllowed(proposals, this@SequentialProposalsAnalyzer, analyzed).invoke(this) }
    return analyzed
  }
}
