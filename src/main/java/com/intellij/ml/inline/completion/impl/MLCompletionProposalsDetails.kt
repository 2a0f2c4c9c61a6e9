/*
 * Declares the shared, typed keys under which completion proposals carry extra details: scores,
 * token data, ids, the request context, and cloud filter, skip, truncate and stop information.
 * Each key fixes its value type, so the code that writes a detail and the code that reads it agree
 * on that type through the key object itself. All keys come from the same DetailsHolder.Key
 * factory with a boolean flag, and only two of them pass false.
 */
package com.intellij.ml.inline.completion.impl

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.impl.diagnostic.CloudSkipReason
import com.intellij.ml.inline.completion.impl.diagnostic.CloudStopReason
import com.intellij.ml.inline.completion.impl.diagnostic.CloudTruncateReason
import com.intellij.ml.inline.completion.impl.logs.mlApi.TokensInfo

import java.util.concurrent.atomic.AtomicReference

object MLCompletionProposalsDetails {
  /**
   * Typed as Unit, so this key can only mark a proposal, and its presence is the whole of the
   * information.
   */
  val EXTERNAL_MODEL_MARKER: DetailsHolder.Key<Unit> = DetailsHolder.Key.invoke(true)
  val MATCHED_SYMBOLS_INDICES: DetailsHolder.Key<Set<Int>> = DetailsHolder.Key.invoke(false)
  val NORMALIZED_GENERATION_SCORE: DetailsHolder.Key<Double> = DetailsHolder.Key.invoke(true)
  val CLOUD_COMPLETION_PROBABILITY: DetailsHolder.Key<Double> = DetailsHolder.Key.invoke(true)
  val CLOUD_FILTER_MODEL_STATE: DetailsHolder.Key<ControlModelState> = DetailsHolder.Key.invoke(true)
  val CLOUD_FILTER_MODEL_FILTERED: DetailsHolder.Key<Boolean> = DetailsHolder.Key.invoke(true)
  val TOKENS_INFO: DetailsHolder.Key<TokensInfo> = DetailsHolder.Key.invoke(true)
  val ROLLBACK_PREFIX: DetailsHolder.Key<String> = DetailsHolder.Key.invoke(true)
  val CACHED_TRIMMED_PREFIX_LENGTH: DetailsHolder.Key<Int> = DetailsHolder.Key.invoke(true)
  val GENERATION_ID: DetailsHolder.Key<Long> = DetailsHolder.Key.invoke(true)
  val PROPOSAL_ID: DetailsHolder.Key<Long> = DetailsHolder.Key.invoke(true)
  val CONTEXT: DetailsHolder.Key<MLCompletionContext> = DetailsHolder.Key.invoke(true)
  val CLOUD_SKIP_REASON: DetailsHolder.Key<CloudSkipReason> = DetailsHolder.Key.invoke(true)
  val CLOUD_TRUNCATE_REASON: DetailsHolder.Key<CloudTruncateReason> = DetailsHolder.Key.invoke(true)
  val NORMALIZED_TOP20_TOKEN_LOG_PROBS: DetailsHolder.Key<List<Float>> = DetailsHolder.Key.invoke(false)
  /**
   * The stored value is an AtomicReference, so the reason can be set or replaced after the key is
   * attached, with atomic reads and writes across threads. CLOUD_LLM_FAMILY below works the same
   * way.
   */
  val CLOUD_STOP_REASON: DetailsHolder.Key<AtomicReference<CloudStopReason>> = DetailsHolder.Key.invoke(true)
  val CLOUD_LLM_FAMILY: DetailsHolder.Key<AtomicReference<String>> = DetailsHolder.Key.invoke(true)
}
