/*
 * Analyzes a single raw completion proposal at a fixed file, editor and offset. It computes the
 * proposal's suffix, then runs the language kit's suggestion enricher over the aspects that the
 * red code policy calls for. The result and the time taken are wrapped into an
 * AnalyzedMLCompletionProposal. When indexing is running and the enricher is not DumbAware,
 * enrichment is skipped and the state is Unknown. Correctness errors whose ranges fall outside the
 * suggestion are logged and clipped to its bounds.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.analyzer

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import org.jetbrains.annotations.ApiStatus
import kotlin.time.measureTimedValue

@ApiStatus.Internal
class MLCompletionAnalyzer(
  private val kit: MLCompletionLanguageKit,
  private val file: PsiFile,
  private val editor: Editor,
  private val offset: Int,
) : ProposalAnalyzer {
  companion object {
    private val LOG = MLCompletionLogger(Logger.getInstance(Companion::class.java), MLCompletionLogger.FeatureType.Completion)
  }

  /**
   * It is built once per analyzer, so every proposal's suffix is computed against the same file,
   * editor and offset.
   */
  private val suffixComputer = MLProposalSuffixComputer(kit, file, editor, offset)

  /**
   * Both prohibiting policies request every aspect. ALLOW_EVERYTHING requests only a fixed subset
   * of three aspects.
   */
  private fun getAspectsToEnrich(redCodePolicy: RedCodePolicy): Set<EnrichmentTool.Aspect> {
    return when (redCodePolicy) {
      RedCodePolicy.PROHIBIT_CRITICAL_ERRORS -> EnrichmentTool.Aspect.values().toSet()
      RedCodePolicy.PROHIBIT_CRITICAL_ERRORS_IN_FIRST_LINE -> EnrichmentTool.Aspect.values().toSet()
      RedCodePolicy.ALLOW_EVERYTHING -> setOf(
        EnrichmentTool.Aspect.HIGHLIGHTING,
        EnrichmentTool.Aspect.COMMENTS,
        EnrichmentTool.Aspect.UNKNOWN,
      )
    }
  }

  override fun analyze(
    proposal: RawMLCompletionProposal,
    redCodePolicy: RedCodePolicy,
    sessionLogger: MLCompletionSessionEventsReporter?,
  ): AnalyzedMLCompletionProposal {
    // The timing covers suffix computation and enrichment together, and the lambda yields a
    // (state, suffix) pair.
    val (stateAndSuffix, correctnessTime) = measureTimedValue {
      val suffix = suffixComputer.getSuffix(proposal)
      val suggestionEnricher = kit.suggestionEnricher
      val project = file.project
      if (DumbService.isDumb(project) && suggestionEnricher !is DumbAware) {
        // This return leaves analyze itself from the inline lambda, so no timing is produced and
        // the correctness time is reported as 0.
        return AnalyzedMLCompletionProposal(proposal, suffix, CorrectnessAnalysisState.Unknown, 0)
      }

      val aspectsToEnrich = getAspectsToEnrich(redCodePolicy)
      val suffixPresentation = suffix.presentation
      val enrichment = suggestionEnricher.enrich(
        editor,
        file,
        offset,
        proposal.suggestion,
        suffixPresentation,
        aspectsToEnrich,
        sessionLogger,
        proposal.details.get(MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES)
      )
      // The copy keeps every other part of the enrichment and replaces only its special ranges.
      val checkResult = enrichment.copy(specialRanges = getSafeSpecialRanges(enrichment, proposal))
      CorrectnessAnalysisState.Analyzed(checkResult) to suffix
    }

    // The measured duration is truncated to whole milliseconds and then narrowed to Int.
    return AnalyzedMLCompletionProposal(proposal, stateAndSuffix.second, stateAndSuffix.first, correctnessTime.inWholeMilliseconds.toInt())
  }

  /**
   * Ranges that are not CorrectnessError pass through unchanged, and so do errors lying within [0,
   * suggestion length]. For example, with a suggestion of length 10, an error at (8, 14) is logged
   * and replaced by an error at (8, 10) with the same severity and debugName.
   */
  private fun getSafeSpecialRanges(enrichment: SuggestionEnricher.Enrichment, proposal: RawMLCompletionProposal): List<SpecialRange> {
    return enrichment.specialRanges.map { range ->
      if (range !is CorrectnessError) {
        range
      }
      else if (0 <= range.location.startOffset &&
               range.location.endOffset <= proposal.suggestion.length) {
        range
      }
      else {
        LOG.error(
          "Invalid special range: $range for suggestion ${proposal.suggestion}" +
          " with len ${proposal.suggestion.length}")
        // The replacement error keeps only the part of the location that overlaps the suggestion
        // text.
        val locationInSuggestion = range.location.intersection(TextRange(0, proposal.suggestion.length))
        CorrectnessError(locationInSuggestion, range.severity, range.debugName)
      }
    }
  }
}
