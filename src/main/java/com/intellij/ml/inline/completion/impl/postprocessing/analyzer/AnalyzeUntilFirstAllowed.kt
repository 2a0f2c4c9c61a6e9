/*
 * Analyzes raw proposals one by one in list order and writes each result into the shared
 * analyzedProposals list at the same index. Proposals after the stopping point are never analyzed.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.analyzer

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.lock.completionPipelineReadAction
import com.intellij.ml.inline.completion.impl.postprocessing.adaptRedCodePolicy
import com.intellij.openapi.progress.blockingContextToIndicator
import com.intellij.openapi.progress.coroutineToIndicator
import kotlinx.coroutines.CoroutineScope

internal class AnalyzeUntilFirstAllowed(
  private val proposals: List<RawMLCompletionProposal>,
  private val sequentialAnalyzer: SequentialProposalsAnalyzer,
  private val analyzedProposals: MutableList<AnalyzedMLCompletionProposal?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Stops at the first proposal that satisfies the adapted red code policy
    for ((idx, proposal) in proposals.withIndex()) {
      // A fresh single-suggestion analyzer is created for every proposal, inside an indicator
      // context bridged from the coroutine.
      val proposalAnalyzer = coroutineToIndicator { sequentialAnalyzer.createSingleSuggestionAnalyzer() }
      // Analysis runs under the editor's completion pipeline read action, and the blocking call
      // gets a progress indicator.
      val checkedSuggestion = sequentialAnalyzer.parameters.editor.completionPipelineReadAction {
        blockingContextToIndicator {
          proposalAnalyzer.analyze(proposal, sequentialAnalyzer.redCodePolicy, sequentialAnalyzer.sessionLogger)
        }
      }
      // analyzedProposals must be at least as long as proposals, and slots past the stopping index
      // keep their previous values.
      analyzedProposals[idx] = checkedSuggestion
      // analyze receives the unadapted policy, while acceptance is judged against an adapted copy
      // rebuilt from the same parameters on every iteration.
      val clonedPolicy = adaptRedCodePolicy(sequentialAnalyzer.parameters, sequentialAnalyzer.redCodePolicy)

      if (checkedSuggestion.satisfies(clonedPolicy)) {
        break
      }
    }
  }
}
