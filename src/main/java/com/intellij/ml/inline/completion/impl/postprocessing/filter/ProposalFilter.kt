package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy

/** A pipeline step that drops proposals. */
interface ProposalFilter {
  /** Says in the diagnostics window why a proposal was dropped. */
  val debugDescription: String get() = javaClass.simpleName

  /** True when [proposal] is dropped. */
  fun filter(proposal: MLCompletionProposal): Boolean
}

/** Drops proposals with nothing but white space. */
object BlankProposalFilter : ProposalFilter {
  /**
   * The same text serves diagnostics and toString, so both name the reason the same way.
   */
  override val debugDescription: String get() = "Blank proposal"
  override fun toString(): String = debugDescription
  /**
   * An empty suggestion is blank too, so it is dropped.
   */
  override fun filter(proposal: MLCompletionProposal): Boolean = proposal.suggestion.isBlank()
}

/** Drops analyzed proposals whose errors [policy] does not allow. */
class RedCodeProposalFilter(private val policy: RedCodePolicy) : ProposalFilter {
  override val debugDescription: String get() = "Red code ($policy)"
  override fun toString(): String = debugDescription
  /**
   * Raw proposals always pass, so this filter only ever drops analyzed ones. The description
   * carries the policy's text, so diagnostics show which policy applied.
   */
  override fun filter(proposal: MLCompletionProposal): Boolean = proposal is AnalyzedMLCompletionProposal && !proposal.satisfies(policy)
}
