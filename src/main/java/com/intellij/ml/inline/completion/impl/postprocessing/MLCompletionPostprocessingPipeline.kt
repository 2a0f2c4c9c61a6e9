/*
 * Turns the raw proposals of one completion request into the ones to show. run groups proposals
 * whose text matches up to trailing white space, then drops blank ones and those the language
 * kit's raw filters reject. The rest go, in order, to SequentialProposalsAnalyzer, which may leave
 * later ones unchecked. Checked proposals then pass the red code filter, built via
 * adaptRedCodePolicy, and the kit's analyzed filters, and the survivors are sorted by score. Each
 * stage reports its input and timing to the request's session logger, and cancellation is checked
 * between raw filtering and analysis.
 */
package com.intellij.ml.inline.completion.impl.postprocessing

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy
import com.intellij.ml.inline.completion.impl.diagnostic.Analyzed
import com.intellij.ml.inline.completion.impl.diagnostic.AnalyzedFilteringCompleted
import com.intellij.ml.inline.completion.impl.diagnostic.FilteredAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.FilteredRaw
import com.intellij.ml.inline.completion.impl.diagnostic.Grouped
import com.intellij.ml.inline.completion.impl.diagnostic.PipelineStartsWith
import com.intellij.ml.inline.completion.impl.diagnostic.RawFilteringCompleted
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.SequentialProposalsAnalyzer
import com.intellij.ml.inline.completion.impl.postprocessing.filter.BlankProposalFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import com.intellij.ml.inline.completion.impl.postprocessing.filter.RedCodeProposalFilter
import com.intellij.openapi.progress.checkCanceled
import java.time.Instant
import kotlin.time.measureTimedValue
import org.jetbrains.annotations.ApiStatus

/** Gives the pipeline a request's proposals go through. */
@ApiStatus.Internal
fun interface MLCompletionPipelineProvider {
  fun provide(): MLCompletionPostprocessingPipeline
}

/** The filters a language adds to the pipeline. */
@ApiStatus.Internal
interface MLCompletionPipelineConfigurator {
  /**
   * Run on each distinct proposal before analysis, after BlankProposalFilter; empty by default.
   */
  val rawFilters: List<ProposalFilter> get() = emptyList()
  /**
   * Run on checked proposals after the red code filter; empty by default.
   */
  val analyzedFilters: List<ProposalFilter> get() = emptyList()

  /**
   * Keeps both defaults, so a language using it gets only the pipeline's built-in blank and red
   * code filters.
   */
  object Empty : MLCompletionPipelineConfigurator
}

/** The red code policy that applies to the request of [parameters]. */
@ApiStatus.Internal
fun adaptRedCodePolicy(parameters: MLCompletionParameters, policy: RedCodePolicy): RedCodePolicy = policy

/**
 * Groups equal proposals, filters them, checks them for errors one by one until one is good enough,
 * filters again and gives the remaining ones, best first; each step is told to the session logger.
 */
@ApiStatus.Internal
class MLCompletionPostprocessingPipeline(
  private val kit: MLCompletionLanguageKit,
  private val redCodePolicy: RedCodePolicy,
) {
  suspend fun run(proposals: List<RawMLCompletionProposal>, request: MLCompletionRequest): List<AnalyzedMLCompletionProposal> {
    val logger = request.sessionLogger
    // An empty input still logs an empty ResultProposals, so the session log ends with a result on
    // both paths; no other stage is logged then.
    if (proposals.isEmpty()) return emptyList<AnalyzedMLCompletionProposal>().also { logger.fire { ResultProposals(it, Instant.now()) } }
    logger.fire { PipelineStartsWith(proposals) }

    // Each group is keyed by its first proposal, so "foo()" and a later "foo()  \n" share the
    // trimmed key "foo()" and only the first goes on. groupBy and associateBy keep
    // first-appearance order.
    val (groups, groupTime) = measureTimedValue { proposals.groupBy { it.suggestion.trimEnd() }.values.associateBy { it.first() } }
    logger.fire { Grouped(groups, groupTime) }

    // The map records, for each proposal, every filter that dropped it, so the log can show all
    // reasons, not just the first.
    val (rawFiltered, rawTime) = measureTimedValue { applyFilters(groups.keys.toList(), listOf(BlankProposalFilter) + kit.pipelineConfigurator.rawFilters) }
    logger.fire { FilteredRaw(rawFiltered) }
    // A proposal passes only when its list of dropping filters is empty.
    val rawPassed = rawFiltered.filterValues { it.isEmpty() }.keys.toList()
    logger.fire { RawFilteringCompleted(rawPassed, rawTime) }
    // Stops here if the request was cancelled, before the costly analysis.
    checkCanceled()

    val (analyzed, analyzeTime) = measureTimedValue {
      // Null slots are the proposals after the first allowed one, which were never checked;
      // removing them means only checked proposals reach the red code filter.
      SequentialProposalsAnalyzer(request.parameters, redCodePolicy, logger, kit).analyze(rawPassed).filterNotNull()
    }
    // Analysis time is logged as whole milliseconds, while the other stages log the measured
    // Duration.
    logger.fire { Analyzed(analyzed, analyzeTime.inWholeMilliseconds) }

    val (analyzedFiltered, analyzedTime) = measureTimedValue {
      // adaptRedCodePolicy returns the given policy as is, so this filter uses the same policy as
      // the analyzer.
      applyFilters(analyzed, listOf(RedCodeProposalFilter(adaptRedCodePolicy(request.parameters, redCodePolicy))) + kit.pipelineConfigurator.analyzedFilters)
    }
    logger.fire { FilteredAnalyzed(analyzedFiltered) }
    // sortedByDescending is stable, so proposals with equal scores keep the analyzer's order.
    val result = analyzedFiltered.filterValues { it.isEmpty() }.keys.sortedByDescending { it.score }
    logger.fire { AnalyzedFilteringCompleted(result, analyzedTime) }
    logger.fire { ResultProposals(result, Instant.now()) }
    return result
  }

  /** A proposal cached for this very position was already analyzed and filtered. */
  fun runForExactMatchCached(proposal: AnalyzedMLCompletionProposal): AnalyzedMLCompletionProposal = proposal

  /**
   * Every filter is evaluated for every proposal, with no short-circuit; each proposal maps to the
   * filters that drop it, in the order given.
   */
  private fun <T : MLCompletionProposal> applyFilters(proposals: List<T>, filters: List<ProposalFilter>): Map<T, List<ProposalFilter>> =
    proposals.associateWith { proposal -> filters.filter { it.filter(proposal) } }
}
