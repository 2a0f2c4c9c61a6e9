package com.intellij.ml.inline.completion.impl

import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.MLProposalSuffix
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

/** One suggestion of the model, with its score and the details the pipeline steps attach to it. */
@ApiStatus.Internal
interface MLCompletionProposal {
  val suggestion: String
  val score: Double
  val details: DetailsHolder
}

/**
 * The score defaults to 1.0, and each proposal gets its own details holder unless one is passed.
 */
@ApiStatus.Internal
class RawMLCompletionProposal(
  override val suggestion: String,
  override val score: Double = 1.0,
  override val details: DetailsHolder = DetailsHolder(),
) : MLCompletionProposal {
  /**
   * Only the text and the score are printed; the details are left out.
   */
  override fun toString(): String = "RawMLCompletionProposal($suggestion, $score)"
}

/** A proposal after the correctness analysis, with the text it is shown before. */
@ApiStatus.Internal
class AnalyzedMLCompletionProposal(
  val proposal: RawMLCompletionProposal,
  val suffix: MLProposalSuffix,
  val correctnessState: CorrectnessAnalysisState,
  val correctnessTime: Int,
) : MLCompletionProposal by proposal {
  /** Whether the found errors are allowed by [policy]; a proposal that was not analyzed satisfies every policy. */
  fun satisfies(policy: RedCodePolicy): Boolean {
    // Errors of every other severity never block a proposal.
    val critical = correctnessState.errors().filter { it.severity == Severity.CRITICAL }
    return when (policy) {
      RedCodePolicy.ALLOW_EVERYTHING -> true
      RedCodePolicy.PROHIBIT_CRITICAL_ERRORS -> critical.isEmpty()
      RedCodePolicy.PROHIBIT_CRITICAL_ERRORS_IN_FIRST_LINE -> {
        // Without a newline, the whole suggestion counts as the first line. For "ab\ncd",
        // firstLineEnd is 2, so only errors starting at 0 or 1 block it.
        val firstLineEnd = suggestion.indexOf('\n').let { if (it < 0) suggestion.length else it }
        // An error that starts on the first line still counts when it runs past it.
        critical.none { it.location.startOffset < firstLineEnd }
      }
    }
  }

  override fun toString(): String = "AnalyzedMLCompletionProposal($suggestion, $correctnessState)"
}

/** A proposal whose text arrives in parts while the model generates it. */
@ApiStatus.Internal
class StreamingProposal(val data: Flow<Data>, val details: DetailsHolder = DetailsHolder()) {
  /** The proposal's text so far, with its own details when they differ from the proposal's. */
  class Data(val text: String, val details: DetailsHolder? = null)
}

/** Details of a proposal by typed key. */
@ApiStatus.Internal
class DetailsHolder {
  /**
   * Keys compare by identity, so each key object names its own detail. copyable decides whether
   * copy() carries the detail over.
   */
  class Key<T> private constructor(val copyable: Boolean) {
    companion object {
      operator fun <T> invoke(copyable: Boolean): Key<T> = Key(copyable)
    }
  }

  /**
   * A concurrent map lets details be read and set from different threads. It holds no null values,
   * which is why set removes the key instead.
   */
  private val values = java.util.concurrent.ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: Key<T>): T? = values[key] as T?

  /** Sets the detail, or removes it when [value] is null. */
  operator fun <T> set(key: Key<T>, value: T?) {
    // Setting null removes the detail, so get then gives null again.
    if (value == null) values.remove(key) else values[key] = value
  }

  /** A holder with the copyable details of this one. */
  fun copy(): DetailsHolder = DetailsHolder().also { copy -> values.forEach { (k, v) -> if (k.copyable) copy.values[k] = v } }
}

/** How the cloud filter model treats a request. */
enum class ControlModelState { ON, OFF, SILENT }
