/*
 * Turns inline-completion session diagnostics into usage-log field values and tells the session's
 * log container when to keep full logs. `onEvent` accepts only `SessionMessage` events. It queues
 * an async job that maps the payload through `toLogs` inside a read action. It then checks whether
 * a filter model or trigger model passed at random. The private `PhasedLogs` objects declare and
 * register the event fields for each completion phase, and `CollectorExtension` exposes them.
 * `toLogs` picks the fields by payload type, with `fillTriggeredFilters` and `updateLatestLogs` as
 * shared helpers.
 */
package com.intellij.ml.inline.completion.impl.logs

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionSessionLogsEP
import com.intellij.codeInsight.inline.completion.logs.PhasedLogs
import com.intellij.internal.statistic.eventLog.FeatureUsageData
import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.eventLog.events.ObjectEventData
import com.intellij.internal.statistic.eventLog.events.ObjectListEventField
import com.intellij.internal.statistic.eventLog.events.PrimitiveEventField
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.control.ControlModelBypassReason
import com.intellij.ml.inline.completion.impl.control.ControlModelPrediction
import com.intellij.ml.inline.completion.impl.diagnostic.AddCachedProposals
import com.intellij.ml.inline.completion.impl.diagnostic.Analyzed
import com.intellij.ml.inline.completion.impl.diagnostic.AnalyzedFilteringCompleted
import com.intellij.ml.inline.completion.impl.diagnostic.CaretCustomLanguage
import com.intellij.ml.inline.completion.impl.diagnostic.ClientSelected
import com.intellij.ml.inline.completion.impl.diagnostic.CloudSkipReason
import com.intellij.ml.inline.completion.impl.diagnostic.CloudStopReason
import com.intellij.ml.inline.completion.impl.diagnostic.CloudTruncateReason
import com.intellij.ml.inline.completion.impl.diagnostic.CompletionInvoked
import com.intellij.ml.inline.completion.impl.diagnostic.ContextMessage
import com.intellij.ml.inline.completion.impl.diagnostic.FilterModelMessage
import com.intellij.ml.inline.completion.impl.diagnostic.FilteredAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.FilteredRaw
import com.intellij.ml.inline.completion.impl.diagnostic.Grouped
import com.intellij.ml.inline.completion.impl.diagnostic.IncompatibleUxMode
import com.intellij.ml.inline.completion.impl.diagnostic.IsComment
import com.intellij.ml.inline.completion.impl.diagnostic.JsonSchemaLength
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.MapperAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.MapperRaw
import com.intellij.ml.inline.completion.impl.diagnostic.MappingsAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.MappingsRaw
import com.intellij.ml.inline.completion.impl.diagnostic.ModelInferred
import com.intellij.ml.inline.completion.impl.diagnostic.MultilineApplicability
import com.intellij.ml.inline.completion.impl.diagnostic.PipelineStartsWith
import com.intellij.ml.inline.completion.impl.diagnostic.PluginCacheType
import com.intellij.ml.inline.completion.impl.diagnostic.ProposalForFilterModel
import com.intellij.ml.inline.completion.impl.diagnostic.RawFilteringCompleted
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessagePayload
import com.intellij.ml.inline.completion.impl.diagnostic.SilentCompletion
import com.intellij.ml.inline.completion.impl.diagnostic.SkipReason
import com.intellij.ml.inline.completion.impl.diagnostic.TriggerModelOutcome
import com.intellij.ml.inline.completion.impl.inline.MultiLineApplicabilityResult
import com.intellij.ml.inline.completion.impl.kit.SkipLocationReason
import com.intellij.ml.inline.completion.impl.logs.validation.InspectionValidationRule
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelResponse
import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.Version

/**
 * Stateless listener: all per-session state lives in the `InlineCompletionLogsContainer` carried
 * by each event, so one instance can serve any number of sessions.
 */
class EventsToLogsContainerListener : MLCompletionEventListener {
  /**
   * Queues the log computation first, then calls `forceFullLogs` when the payload reports a random
   * pass.
   */
  override fun onEvent(event: MLCompletionEvent) {
    if (event !is SessionMessage) {
      return
    }
    // Events without a logs container produce no log fields and never force full logs.
    val logsContainer = event.logsContainer ?: return
    // The lambda builds the field list from the payload captured here; wrapping `toLogs` in
    // `readAction` lets payload handlers read documents and files, which `ProposalForFilterModel`
    // passes along.
    logsContainer.addAsync {
      readAction {
        toLogs(event.payload)
      }
    }
    val payload = event.payload
    // Both flags are lazy, so each payload type check runs only when the `if` below reaches it.
    val isFilterModelRandomPass by lazy {
      payload is FilterModelMessage && payload.response.decision == RelevanceModelResponse.Decision.RANDOM_PASS
    }
    val isTriggerModelRandomPass by lazy { payload is TriggerModelOutcome.Bypassed && payload.bypassReason == ControlModelBypassReason.RANDOM_PASS }
    // Either random pass forces full logs for the whole session, whatever was queued before or
    // after.
    if (isFilterModelRandomPass || isTriggerModelRandomPass) {
      logsContainer.forceFullLogs()
    }
  }

  /**
   * Fields for the API-starting phase; `register` attaches each field to this phase group.
   */
  private object ApiStartingLogs : PhasedLogs(InlineCompletionLogsContainer.Phase.INLINE_API_STARTING) {
    val EXPERIMENT_GROUP = register(EventFields.Int("experiment_group"))
    val SKIP_REASON = register(
      EventFields.Enum<SkipLocationReason>(
        "skip_reason",
        "Reason why completion was started but then skipped"
      )
    )
    /**
     * Only ever logged as true; sessions outside a comment leave the field unset.
     */
    val IS_COMMENT = register(EventFields.Boolean("is_comment", "Indicates if the completion was started in a comment"))
  }

  /**
   * Lists all five phase groups declared in this class, so every field registered through
   * `register` is exposed by the extension.
   */
  class CollectorExtension : InlineCompletionSessionLogsEP {
    override val logGroups: List<PhasedLogs> =
      listOf(ApiStartingLogs, ContextCollection, ModelExecution, Postprocessing, ProviderFinishing)
  }


  /**
   * Fields for context collection, including the trigger model outcome, the client check and
   * multi-line applicability.
   */
  private object ContextCollection : PhasedLogs(InlineCompletionLogsContainer.Phase.CONTEXT_COLLECTION) {
    val CLIENT_IS_NULL = register(EventFields.Boolean("client_is_null", "Completion client is null"))

    val CONTEXT_ASSEMBLE_TIME = register(EventFields.Long("context_assemble_time", "Time to assemble the context"))

    val MULTI_LINE_APPLICABLE: EventField<MultiLineApplicabilityResult> = register(
      EventFields.Enum<MultiLineApplicabilityResult>(
        "is_multiline_applicable",
        "Multi-line applicability for request"
      )
    )

    // meta(0), file, fim, rag, recent
    val CONTEXT_SIZES = register(
      EventFields.IntList(
        "context_sizes",
        "Token length for (meta, file, fim, rag, recent) contexts. Always contains 5 elements"
      )
    )

    /**
     * Sum over every context item, including types that are not among the five `CONTEXT_SIZES`
     * slots.
     */
    val CONTEXT_SIZE = register(EventFields.Int("context_size", "Token length all contexts"))
    val TRIGGER_SCORE = register(EventFields.Double("trigger_score", "Trigger model score for this request"))
    val TRIGGER_INFERENCE_TIME_MS = register(EventFields.Long("trigger_inference_time_ms", "Trigger model inference time in milliseconds"))
    /**
     * Set for every `TriggerModelOutcome`, bypassed or not.
     */
    val TRIGGER_PASS = register(EventFields.Boolean("trigger_pass", "Trigger model pass: True = pass, False = skip"))
    val TRIGGER_THRESHOLD = register(EventFields.Double("trigger_threshold", "Trigger model threshold"))
    /**
     * Custom field so that a nullable `Version` can be logged; `addData` hands the value to
     * `FeatureUsageData.addVersion`, and the `{regexp#version}` rule validates it.
     */
    val TRIGGER_VERSION = register(object : PrimitiveEventField<Version?>() {
      override val name: String = "trigger_version"
      override val description: String = "Version of the trigger model (none if the version hasn't been specified)"
      override val validationRule: List<String> = listOf("{regexp#version}")

      override fun addData(fuData: FeatureUsageData, value: Version?) {
        fuData.addVersion(value)
      }
    })
    /**
     * Filled only when the outcome is `TriggerModelOutcome.Bypassed`.
     */
    val TRIGGER_BYPASS_REASON = register(EventFields.Enum<ControlModelBypassReason>("trigger_bypass_reason", "Reason why the trigger model was bypassed"))
  }

  /**
   * Fields for the completion model call: inference time, generation id, and measurements of the
   * first generated proposal.
   */
  private object ModelExecution : PhasedLogs(InlineCompletionLogsContainer.Phase.COMPLETION_MODEL_EXECUTION) {
    val GENERATION_ID = register(
      EventFields.Long(
        "generation_id",
        "Unique id for the model call - has the same meaning as proposal_id for models providing only 1 proposal per call"
      )
    )
    val FULL_INFERENCE_TIME = register(
      EventFields.Long(
        "full_inference_time",
        "Total inference time of the model measured on the plugin side"
      )
    )
    val GENERATED_PROPOSALS = register(EventFields.Int("generated_proposals", "Number of generated raw proposals"))
    /**
     * Read from the first cached proposal's details in the `AddCachedProposals` branch; absent
     * when that detail is missing.
     */
    val CLOUD_FILTER_MODEL_PROBABILITY = register(EventFields.Double("cloud_filter_model_probability", "Probability comes from cloud"))
    val FIRST_PROPOSAL_LENGTH = register(EventFields.Int("first_proposal_len_generated", "Length of the first generated proposal"))
    /**
     * Counted with `String.lines()`, so "a" gives 1 and "a\n" gives 2.
     */
    val FIRST_PROPOSAL_LINES = register(
      EventFields.Int(
        "first_proposal_lines_generated",
        "Number of lines in the first generated proposal"
      )
    )
    /**
     * Filled by `updateLatestLogs` from the first proposal of cached, pipeline-start or result
     * payloads.
     */
    val CLOUD_FILTER_MODEL_STATE = register(EventFields.Enum<ControlModelState>("cloud_filter_model_state", "State of the cloud filter model"))
  }

  /**
   * Fields for postprocessing before the filter model: cache use, mapping, grouping, raw and
   * analyzed filtering, correctness analysis and the JSON schema size.
   */
  private object Postprocessing : PhasedLogs(InlineCompletionLogsContainer.Phase.POSTPROCESSING_BEFORE_FILTER_MODEL) {
    val CACHE_TYPE = register(
      EventFields.Enum<PluginCacheType>(
        "plugin_cache_type",
        "Type of the plugin cache if it was used"
      )
    )
    val MAPPING_TIME = register(EventFields.Long("mapping_time", "Time to transform/map the proposals"))
    val GROUP_TIME = register(EventFields.Long("group_time", "Time to group similar proposals"))
    val AFTER_RAW_FILTERS = register(EventFields.Int("after_raw_filters", "Number of proposals after raw filters"))
    val FILTER_RAW_TIME = register(EventFields.Long("filter_raw_time", "Raw filters execution time"))
    val ANALYZED_AS_UNKNOWN = register(EventFields.Int("analyzed_as_unknown", "Number of proposals that were analyzed as unknown"))
    val ANALYZED_WITH_RESULT = register(
      EventFields.Int(
        "analyzed_with_result",
        "Number of proposals that were analyzed with some result (not-unknown)"
      )
    )
    val ANALYZED_WITH_CRITICAL_RESULT = register(
      EventFields.Int(
        "analyzed_with_critical_result",
        "Number of proposals that were analyzed with at least one critical error"
      )
    )
    val ANALYZE_TIME = register(EventFields.Long("analyze_time", "Analysis time"))
    val AFTER_ANALYZED_FILTERS = register(EventFields.Int("after_analyzed_filters", "Number of proposals after analyzed filters"))
    val FILTER_ANALYZE_TIME = register(EventFields.Long("filter_analyze_time", "Time to filter analyzed proposals"))
    /**
     * Not registered by itself; used only as a nested field inside the two triggered-filter object
     * lists below.
     */
    val PROPOSAL_ID = EventFields.Long("proposal_id", "Unique id of the generated proposal")
    val FILTERS_LIST = EventFields.ClassList("triggered_filters_list", "Filter classes in the pipeline which fired on proposal")
    val RAW_TRIGGERED_FILTERS = register(
      ObjectListEventField("raw_triggered_filters", PROPOSAL_ID, FILTERS_LIST)
    )
    /**
     * Values are validated by `InspectionValidationRule`; it appears only in the analyzed list,
     * since raw proposals carry no correctness state.
     */
    val CORRECTNESS_ERROR_LIST = EventFields.StringListValidatedByCustomRule(
      "correctness_error_list",
      InspectionValidationRule::class.java,
      "List of exact errors in the pipeline for the proposal"
    )
    val ANALYZED_TRIGGERED_FILTERS = register(
      ObjectListEventField("analyzed_triggered_filters", PROPOSAL_ID, FILTERS_LIST, CORRECTNESS_ERROR_LIST)
    )
    /**
     * Logs `payload.schemaLength` as given by the `JsonSchemaLength` message.
     */
    val JSON_SCHEMA_SIZE = register(EventFields.Int("json_schema_size", "Size of the used json schema, or 0 if no schema provided"))

    /**
     * Builds one object per proposal that has a `PROPOSAL_ID` detail and at least one fired
     * filter; each object holds the id, the filter classes and, for analyzed proposals, their
     * distinct correctness error names. It always returns a pair, even when the list is empty.
     */
    fun <T : MLCompletionProposal> fillTriggeredFilters(
      triggered_filters_event: EventField<List<ObjectEventData>>,
      proposalToFailures: Map<T, List<Class<out ProposalFilter>>>,
    ): EventPair<*> {
      // Example: {p1 with id 7 → [F1], p2 without id → [F2], p3 with id 9 → []} yields a single
      // object for p1; p2 lacks an id and p3 has no failures.
      val filtersData = proposalToFailures
        .filter { (key, failures) ->
          key.details[MLCompletionProposalsDetails.PROPOSAL_ID] != null && failures.isNotEmpty()
        }
        .map { (key, failures) ->
          val correctnessErrors = if (key is AnalyzedMLCompletionProposal) {
            // `distinct` collapses repeated error kinds, so errors named [A, A, B] are logged as
            // [A, B].
            CORRECTNESS_ERROR_LIST.with(key.correctnessState.errors().map(CorrectnessError::debugName).distinct())
          } else null
          // `listOfNotNull` drops the null correctness entry for non-analyzed proposals; the `!!`
          // relies on the filter above having kept only proposals with an id.
          ObjectEventData(
            listOfNotNull(
              PROPOSAL_ID.with(key.details[MLCompletionProposalsDetails.PROPOSAL_ID]!!),
              FILTERS_LIST.with(failures),
              correctnessErrors,
            )
          )
        }

      // The list goes into whichever object-list field the caller passed, either the raw or the
      // analyzed one.
      return triggered_filters_event.with(filtersData)
    }
  }

  /**
   * Fields for provider finishing: cloud provider reasons, local filter model response, result
   * count, hidden-completion flags and caret language.
   */
  private object ProviderFinishing : PhasedLogs(InlineCompletionLogsContainer.Phase.PROVIDER_FINISHING) {
    val CLOUD_SKIP_REASON = register(EventFields.Enum<CloudSkipReason>("cloud_skip_reason", "Reason why completion was skipped by the cloud provider"))
    val CLOUD_TRUNCATE_REASON = register(EventFields.Enum<CloudTruncateReason>("cloud_truncate_reason", "Reason why completion was truncated by the cloud provider"))
    val CLOUD_STOP_REASON = register(EventFields.Enum<CloudStopReason>("cloud_stop_reason", "Reason why completion was stopped by the cloud provider"))
    /**
     * Only the values listed in the field declaration are accepted.
     */
    val CLOUD_LLM_FAMILY = register(EventFields.String("cloud_llm_family", listOf("mellum", "mellum-internal"), "LLM name used for generation"))
    val LOCAL_FILTER_MODEL_SCORE = register(EventFields.Double("local_filter_model_score", "Score from local filter model"))
    val LOCAL_FILTER_MODEL_DECISION = register(
      EventFields.Enum<RelevanceModelResponse.Decision>(
        "local_filter_model_response",
        "The actual response from local filter model"
      )
    )
    /**
     * Logged from `payload.pass`, which can differ from the raw decision logged alongside it.
     */
    val LOCAL_FILTER_MODEL_PASS = register(
      EventFields.Boolean(
        "local_filter_model_pass",
        "Pass or filter completion according to local filter model response and current policy"
      )
    )
    val LOCAL_FILTER_MODEL_TIME = register(EventFields.Long("local_filter_model_time", "Time to run the local filter model"))
    val LOCAL_FILTER_MODEL_STATE = register(EventFields.Enum<FilterModelState>("local_filter_model_state", "State of the local filter model"))
    val RESULT_PROPOSALS = register(EventFields.Int("result_proposals", "Number of result proposals"))
    /**
     * Set only through the `SilentCompletion` object payload.
     */
    val SILENT_COMPLETION =
      register(EventFields.Boolean("silent_completion", "True if we intentionally hide completion due to huge time_to_show"))
    val INCOMPATIBLE_UX_MODE =
      register(EventFields.Boolean("incompatible_ux_mode", "True if we intentionally hide completion due to incompatible UX mode"))
    val CARET_LANGUAGE = register(EventFields.Language("caret_language", "Language at the caret position"))
  }

  /**
   * Exhaustive `when` over the payload types; each branch returns the field pairs for its phase,
   * and mapper payloads with nothing to log return an empty list.
   */
  private fun toLogs(payload: SessionMessagePayload): List<EventPair<*>> {
    return when (payload) {
      is AddCachedProposals -> {
        // Everything here comes from the first cached proposal; with no proposals the list stays
        // empty, so even `CACHE_TYPE` is skipped.
        buildList {
          payload.proposals.firstOrNull()?.let { firstProposal ->

            firstProposal.details[MLCompletionProposalsDetails.CLOUD_COMPLETION_PROBABILITY]?.let { probability ->
              add(ModelExecution.CLOUD_FILTER_MODEL_PROBABILITY.with(probability))
            }

            // Added whenever there is a first proposal, unlike the detail-based fields around it,
            // which are added only when their detail is present.
            add(Postprocessing.CACHE_TYPE.with(payload.pluginCacheType))

            firstProposal.details[MLCompletionProposalsDetails.CACHED_TRIMMED_PREFIX_LENGTH]?.let { trimmedLength ->
              add(ProposalFeatures.CACHED_TRIMMED_PREFIX_LENGTH.with(trimmedLength))
            }

            firstProposal.details[MLCompletionProposalsDetails.GENERATION_ID]?.let { generationId ->
              add(ProposalFeatures.USED_GENERATION_ID.with(generationId))
            }

            firstProposal.details[MLCompletionProposalsDetails.PROPOSAL_ID]?.let { proposalId ->
              add(ProposalFeatures.PROPOSAL_ID.with(proposalId))
            }

            // Appends the cloud provider fields from the same first proposal.
            addAll(updateLatestLogs(payload.proposals))
          }
        }
      }

      is Analyzed -> {
        // Counts by state: for [Unknown, Analyzed with a critical error, Analyzed without], it
        // logs 1 unknown, 2 with a result and 1 critical. States of any other kind fall into
        // neither of the first two counts.
        val correctnessStates =
          payload.proposals.map(AnalyzedMLCompletionProposal::correctnessState)
        val analyzedWithResult = correctnessStates.filterIsInstance<CorrectnessAnalysisState.Analyzed>()
        // `ANALYZE_TIME` takes `payload.duration` directly, while the other time fields convert
        // with `inWholeMilliseconds`.
        listOf(
          Postprocessing.ANALYZED_AS_UNKNOWN.with(payload.proposals.count { it.correctnessState is CorrectnessAnalysisState.Unknown }),
          Postprocessing.ANALYZED_WITH_RESULT.with(analyzedWithResult.count()),
          Postprocessing.ANALYZED_WITH_CRITICAL_RESULT.with(analyzedWithResult.count { CorrectnessAnalysisState.Unknown.hasCriticalErrors(it.errors()) }),
          Postprocessing.ANALYZE_TIME.with(payload.duration)
        )
      }

      is AnalyzedFilteringCompleted -> {
        // Logs the count that survived analyzed filtering, as opposed to the per-proposal detail
        // logged from `FilteredAnalyzed`.
        listOf(
          Postprocessing.AFTER_ANALYZED_FILTERS.with(payload.proposals.size),
          Postprocessing.FILTER_ANALYZE_TIME.with(payload.duration.inWholeMilliseconds)
        )
      }

      is CompletionInvoked -> {
        // A null experiment group yields an empty list.
        listOfNotNull(
          payload.experimentGroup?.let { ApiStartingLogs.EXPERIMENT_GROUP.with(it) }
        )
      }

      is TriggerModelOutcome -> buildList {
        // Recorded for every outcome, including bypassed ones.
        add(ContextCollection.TRIGGER_PASS.with(payload.isPass))
        // Only an `Inferred` prediction adds version, threshold, score and inference time; a null
        // or other prediction adds none of them.
        payload.prediction?.let { prediction ->
          when (prediction) {
            is ControlModelPrediction.Inferred -> {
              add(ContextCollection.TRIGGER_VERSION.with(prediction.modelParameters.version))
              add(ContextCollection.TRIGGER_THRESHOLD.with(prediction.modelParameters.threshold))
              add(ContextCollection.TRIGGER_SCORE.with(prediction.score))
              add(ContextCollection.TRIGGER_INFERENCE_TIME_MS.with(prediction.duration.inWholeMilliseconds))
            }
            else -> {}
          }
        }
        // The bypass reason sits alongside the pass flag; `onEvent` checks the `RANDOM_PASS`
        // reason separately to force full logs.
        if (payload is TriggerModelOutcome.Bypassed) {
          add(ContextCollection.TRIGGER_BYPASS_REASON.with(payload.bypassReason))
        }
      }

      is ContextMessage -> buildList {
        // Assembly time is always logged, even when there are no items.
        add(ContextCollection.CONTEXT_ASSEMBLE_TIME.with(payload.timeToAssemble.inWholeMilliseconds))
        // The five-slot list is added only if some item has positive tokens. Slots are filled by
        // type in the fixed order metaInfo, fileContext, fimContent, ragContext, recentContext,
        // using the first item of each type and 0 when the type is missing; for example, a
        // fileContext of 120 and a ragContext of 30 give [0, 120, 0, 30, 0].
        if (payload.items.any { it.tokenCount > 0 }) {
          add(
            ContextCollection.CONTEXT_SIZES.with(
              listOf(
                payload.items.firstOrNull { it.type == "metaInfo" }?.tokenCount ?: 0,
                payload.items.firstOrNull { it.type == "fileContext" }?.tokenCount ?: 0,
                payload.items.firstOrNull { it.type == "fimContent" }?.tokenCount ?: 0,
                payload.items.firstOrNull { it.type == "ragContext" }?.tokenCount ?: 0,
                payload.items.firstOrNull { it.type == "recentContext" }?.tokenCount ?: 0
              )
            )
          )
        }
        // Logged even when every count is zero; an empty item list sums to 0.
        add(
          ContextCollection.CONTEXT_SIZE.with(
            payload.items.sumOf { it.tokenCount }
          )
        )
      }

      is FilterModelMessage -> listOfNotNull(
        payload.response.score?.let { ProviderFinishing.LOCAL_FILTER_MODEL_SCORE.with(it) },
        ProviderFinishing.LOCAL_FILTER_MODEL_DECISION.with(payload.response.decision),
        ProviderFinishing.LOCAL_FILTER_MODEL_PASS.with(payload.pass),
        ProviderFinishing.LOCAL_FILTER_MODEL_TIME.with(payload.duration.inWholeMilliseconds),
        ProviderFinishing.LOCAL_FILTER_MODEL_STATE.with(payload.state),
      )

      is FilteredRaw -> listOfNotNull(
        Postprocessing.fillTriggeredFilters(Postprocessing.RAW_TRIGGERED_FILTERS, payload.failures)
      )

      is FilteredAnalyzed -> listOfNotNull(
        Postprocessing.fillTriggeredFilters(Postprocessing.ANALYZED_TRIGGERED_FILTERS, payload.failures)
      )

      is Grouped -> listOf(
        Postprocessing.GROUP_TIME.with(payload.duration.inWholeMilliseconds)
      )

      is MapperRaw -> emptyList()

      is MappingsRaw -> listOf(
        Postprocessing.MAPPING_TIME.with(payload.duration.inWholeMilliseconds)
      )

      is MapperAnalyzed -> emptyList()
      is MappingsAnalyzed -> emptyList()

      is ModelInferred -> listOf(
        ModelExecution.FULL_INFERENCE_TIME.with(payload.duration.inWholeMilliseconds),
        ModelExecution.GENERATION_ID.with(payload.generationId)
      )

      is PipelineStartsWith -> listOfNotNull(
        ModelExecution.GENERATED_PROPOSALS.with(payload.proposals.size),
        payload.proposals.firstOrNull()?.let { ModelExecution.FIRST_PROPOSAL_LINES.with(it.suggestion.lines().size) },
        payload.proposals.firstOrNull()?.let { ModelExecution.FIRST_PROPOSAL_LENGTH.with(it.suggestion.length) },
      ) + updateLatestLogs(payload.proposals)

      is ClientSelected -> buildList {
        // Logs only the null case; a named client adds nothing.
        if (payload.name == null) add(ContextCollection.CLIENT_IS_NULL.with(true))
      }

      is RawFilteringCompleted -> {
        listOf(
          Postprocessing.AFTER_RAW_FILTERS.with(payload.proposals.size),
          Postprocessing.FILTER_RAW_TIME.with(payload.duration.inWholeMilliseconds)
        )
      }

      is ResultProposals -> listOf(
        ProviderFinishing.RESULT_PROPOSALS.with(payload.proposals.size),
      ) + updateLatestLogs(payload.proposals)

      // `SilentCompletion` is matched as an object rather than with `is`, and always logs true.
      SilentCompletion -> listOf(ProviderFinishing.SILENT_COMPLETION.with(true))

      is CaretCustomLanguage -> listOf(ProviderFinishing.CARET_LANGUAGE.with(payload.language))
      is IsComment -> listOf(ApiStartingLogs.IS_COMMENT.with(true))
      is SkipReason -> listOf(ApiStartingLogs.SKIP_REASON.with(payload.reason))
      is ProposalForFilterModel -> AnalyzedProposalLogs.getFor(payload.proposal, payload.document, payload.offset, payload.originalFile)

      is IncompatibleUxMode -> listOf(ProviderFinishing.INCOMPATIBLE_UX_MODE.with(true))
      is MultilineApplicability -> listOf(ContextCollection.MULTI_LINE_APPLICABLE.with(payload.result))

      is JsonSchemaLength -> listOf(Postprocessing.JSON_SCHEMA_SIZE.with(payload.schemaLength))
    }
  }

  /**
   * Reads the cloud provider details from the first proposal only, and returns an empty list when
   * there are no proposals.
   */
  private fun updateLatestLogs(proposals: List<MLCompletionProposal>): List<EventPair<*>> {
    // Stop reason and LLM family are unwrapped with `get()`, and each detail is skipped whenever
    // it is absent or unwraps to null.
    return proposals.firstOrNull()?.let { proposal ->
      listOfNotNull(
        proposal.details[MLCompletionProposalsDetails.CLOUD_SKIP_REASON]?.let { ProviderFinishing.CLOUD_SKIP_REASON.with(it) },
        proposal.details[MLCompletionProposalsDetails.CLOUD_TRUNCATE_REASON]?.let { ProviderFinishing.CLOUD_TRUNCATE_REASON.with(it) },
        proposal.details[MLCompletionProposalsDetails.CLOUD_STOP_REASON]?.get()?.let { ProviderFinishing.CLOUD_STOP_REASON.with(it) },
        proposal.details[MLCompletionProposalsDetails.CLOUD_LLM_FAMILY]?.get()?.let { ProviderFinishing.CLOUD_LLM_FAMILY.with(it) },
        proposal.details[MLCompletionProposalsDetails.CLOUD_FILTER_MODEL_STATE]?.let { ModelExecution.CLOUD_FILTER_MODEL_STATE.with(it) },
      )
    }.orEmpty()
  }

}
