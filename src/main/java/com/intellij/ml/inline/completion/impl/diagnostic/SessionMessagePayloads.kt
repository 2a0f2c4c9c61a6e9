/*
 * Defines the payloads a completion session reports. MLCompletionSessionEventsReporter wraps each
 * one into a SessionMessage together with the request id. Raw and analyzed proposals have matching
 * pairs of payloads for mappings, mappers, filtering and its completion, so a listener can tell
 * which stage an event comes from. The three cloud reason enums hold the service's answers as
 * constants.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.inline.MultiLineApplicabilityResult
import com.intellij.ml.inline.completion.impl.kit.SkipLocationReason
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelResponse
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiFile
import java.time.Instant
import kotlin.time.Duration

// The steps of one completion request, in pipeline order.

class CompletionInvoked(val request: InlineCompletionRequest, val timestamp: Instant, val experimentGroup: Int?) : SessionMessagePayload()

/**
 * Payloads with no fields are singletons, because the event's type alone says what happened.
 */
object SilentCompletion : SessionMessagePayload()

object IncompatibleUxMode : SessionMessagePayload()

object IsComment : SessionMessagePayload()

class SkipReason(val reason: SkipLocationReason) : SessionMessagePayload()

class ClientSelected(val name: String?) : SessionMessagePayload()

class CaretCustomLanguage(val language: Language) : SessionMessagePayload()

class JsonSchemaLength(val schemaLength: Int) : SessionMessagePayload()

class MultilineApplicability(val result: MultiLineApplicabilityResult) : SessionMessagePayload()

/** The context sent to the model, with the token count of each of its items. */
class ContextMessage(
  val timeToAssemble: Duration,
  val prefix: String,
  val suffix: String,
  val filepath: String,
  val items: List<Item>,
) : SessionMessagePayload() {
  /**
   * The token count is kept for each item, so a listener can add up the items to get the size of
   * the context.
   */
  class Item(val filepath: String, val type: String, val content: String, val tokenCount: Int)
}

class ModelInferred(val generationId: Long, val duration: Duration) : SessionMessagePayload()

/** The text around the caret that a proposal is previewed in. */
class PreviewContext(val prefix: String, val suffix: String)

class PipelineStartsWith(val proposals: List<RawMLCompletionProposal>, val previewContext: PreviewContext? = null) : SessionMessagePayload()

class MapperDiagnostics(val name: String, val invocations: Int, val totalTimeMs: Double, val mappings: List<Pair<String, String>>)

/**
 * Mappings fixes before, after and duration, so a listener can treat raw and analyzed mapping
 * steps alike. Because the class is sealed, a when over it covers both subclasses without an else
 * branch.
 */
sealed class Mappings : SessionMessagePayload() {
  abstract val before: List<MLCompletionProposal>
  abstract val after: List<MLCompletionProposal>
  abstract val duration: Duration
}

/**
 * Each subclass narrows the element type of the lists, so a listener gets RawMLCompletionProposal
 * or AnalyzedMLCompletionProposal without a cast.
 */
class MappingsRaw(override val before: List<RawMLCompletionProposal>, override val after: List<RawMLCompletionProposal>,
                  override val duration: Duration) : Mappings()

class MappingsAnalyzed(override val before: List<AnalyzedMLCompletionProposal>, override val after: List<AnalyzedMLCompletionProposal>,
                       override val duration: Duration) : Mappings()

/**
 * Like Mappings, this sealed class lets the raw and analyzed mapper steps be handled through the
 * same mapperDiagnostics.
 */
sealed class Mapper : SessionMessagePayload() {
  abstract val mapperDiagnostics: MapperDiagnostics
}

class MapperRaw(override val mapperDiagnostics: MapperDiagnostics) : Mapper()

class MapperAnalyzed(override val mapperDiagnostics: MapperDiagnostics) : Mapper()

/**
 * Each key proposal maps to the list of proposals grouped under it.
 */
class Grouped(val groups: Map<RawMLCompletionProposal, List<RawMLCompletionProposal>>, val duration: Duration) : SessionMessagePayload()

/** Each proposal with the filters that rejected it; an empty list means it passed. */
class FilteredRaw(val items: Map<RawMLCompletionProposal, List<ProposalFilter>>) : SessionMessagePayload() {
  /**
   * Replaces each rejecting filter with its class and is recomputed on every read. A proposal
   * rejected by two filters of the same class lists that class twice.
   */
  val failures: Map<RawMLCompletionProposal, List<Class<out ProposalFilter>>> get() = items.mapValues { (_, f) -> f.map { it.javaClass } }
}

class RawFilteringCompleted(val proposals: List<RawMLCompletionProposal>, val duration: Duration) : SessionMessagePayload()

/** [duration] is in milliseconds. */
class Analyzed(val proposals: List<AnalyzedMLCompletionProposal>, val duration: Long) : SessionMessagePayload()

/**
 * The same conversion as FilteredRaw.failures, applied to analyzed proposals.
 */
class FilteredAnalyzed(val items: Map<AnalyzedMLCompletionProposal, List<ProposalFilter>>) : SessionMessagePayload() {
  val failures: Map<AnalyzedMLCompletionProposal, List<Class<out ProposalFilter>>> get() = items.mapValues { (_, f) -> f.map { it.javaClass } }
}

class AnalyzedFilteringCompleted(val proposals: List<AnalyzedMLCompletionProposal>, val duration: Duration) : SessionMessagePayload()

class ProposalForFilterModel(val proposal: AnalyzedMLCompletionProposal, val document: Document, val offset: Int,
                             val originalFile: PsiFile) : SessionMessagePayload()

class FilterModelMessage(
  val state: FilterModelState,
  val proposal: MLCompletionProposal,
  val response: RelevanceModelResponse,
  val pass: Boolean,
  val duration: Duration,
) : SessionMessagePayload()

enum class PluginCacheType { SkipPipeline, Raw }

class AddCachedProposals(val proposals: List<AnalyzedMLCompletionProposal>, val pluginCacheType: PluginCacheType) : SessionMessagePayload()

/**
 * This payload and CompletionInvoked both carry an Instant, so their difference gives the time
 * between the two events.
 */
class ResultProposals(val proposals: List<AnalyzedMLCompletionProposal>, val timestamp: Instant) : SessionMessagePayload()

/** Why the cloud service skipped, cut or stopped a completion, by the value it answers with. */
enum class CloudSkipReason(val value: String) {
  UNKNOWN("unknown"), CONTROL_MODEL("control_model"), EMPTY("empty");

  companion object {
    /**
     * A null value gives null, and any other string that matches no entry gives UNKNOWN. The match
     * is exact, so "control_model" gives CONTROL_MODEL while "Control_Model" gives UNKNOWN.
     */
    fun fromValue(value: String?): CloudSkipReason? = value?.let { v -> entries.firstOrNull { it.value == v } ?: UNKNOWN }
  }
}

enum class CloudTruncateReason(val value: String) {
  UNKNOWN("unknown"), MAX_TOKENS("max_tokens"), SCOPE("scope");

  companion object {
    /**
     * Maps values the same way as CloudSkipReason.fromValue: null stays null and an unmatched
     * string becomes UNKNOWN.
     */
    fun fromValue(value: String?): CloudTruncateReason? = value?.let { v -> entries.firstOrNull { it.value == v } ?: UNKNOWN }
  }
}

/**
 * This enum has no string values, so unlike the two above it has no fromValue mapping.
 */
enum class CloudStopReason { UNKNOWN, STOP_TOKEN, LENGTH, CANCELLED }
