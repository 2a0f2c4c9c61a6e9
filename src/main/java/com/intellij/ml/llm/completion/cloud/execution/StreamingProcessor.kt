/*
 * Turns streaming proposals into flows of raw proposals. Each proposal gets its own channelFlow
 * driven by RawProposalProducer, and the list form merges those flows concurrently.
 */
package com.intellij.ml.llm.completion.cloud.execution

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.kit.StreamingPolicy
import com.intellij.ml.inline.completion.utils.CompletionStreamingUtils.assertCollectedOnce
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.merge

object StreamingProcessor {
  fun extractRawProposals(proposals: List<StreamingProposal>, streamingPolicy: StreamingPolicy): Flow<RawMLCompletionProposal> {
    // Merged items arrive in the order they are produced, interleaved across proposals.
    return merge(*proposals.map { extractRawProposals(it, streamingPolicy) }.toTypedArray())
  }
  fun extractRawProposals(
    proposal: StreamingProposal,
    streamingPolicy: StreamingPolicy
  ): Flow<RawMLCompletionProposal> {
    // Only consecutive repeats of a suggestion are dropped: "a", "a", "ab" yields "a", "ab".
    return channelFlow(RawProposalProducer(proposal, streamingPolicy))
      .distinctUntilChangedBy { it.suggestion }
      .assertCollectedOnce()
  }
}
