/*
 * Shows the messages of one inline-completion session as a set of side tabs, one panel per
 * pipeline stage, and routes each incoming message into those panels. The constructor registers
 * the object with its parent Disposable, creates eleven panels with this object as their parent,
 * and inserts them into a SideTabs container. addMessage checks the payload's runtime type and
 * forwards its data to the matching panel, often recording both content and step duration. Several
 * payload types are dropped without effect. After every message, the last enabled tab is selected,
 * so the view follows the newest stage that has data.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.diagnostic.AddCachedProposals
import com.intellij.ml.inline.completion.impl.diagnostic.Analyzed
import com.intellij.ml.inline.completion.impl.diagnostic.AnalyzedFilteringCompleted
import com.intellij.ml.inline.completion.impl.diagnostic.CaretCustomLanguage
import com.intellij.ml.inline.completion.impl.diagnostic.ClientSelected
import com.intellij.ml.inline.completion.impl.diagnostic.CompletionInvoked
import com.intellij.ml.inline.completion.impl.diagnostic.ContextMessage
import com.intellij.ml.inline.completion.impl.diagnostic.FilterModelMessage
import com.intellij.ml.inline.completion.impl.diagnostic.FilteredAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.FilteredRaw
import com.intellij.ml.inline.completion.impl.diagnostic.Grouped
import com.intellij.ml.inline.completion.impl.diagnostic.IncompatibleUxMode
import com.intellij.ml.inline.completion.impl.diagnostic.IsComment
import com.intellij.ml.inline.completion.impl.diagnostic.JsonSchemaLength
import com.intellij.ml.inline.completion.impl.diagnostic.MapperAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.MapperRaw
import com.intellij.ml.inline.completion.impl.diagnostic.MappingsAnalyzed
import com.intellij.ml.inline.completion.impl.diagnostic.MappingsRaw
import com.intellij.ml.inline.completion.impl.diagnostic.ModelInferred
import com.intellij.ml.inline.completion.impl.diagnostic.MultilineApplicability
import com.intellij.ml.inline.completion.impl.diagnostic.PipelineStartsWith
import com.intellij.ml.inline.completion.impl.diagnostic.ProposalForFilterModel
import com.intellij.ml.inline.completion.impl.diagnostic.RawFilteringCompleted
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessagePayload
import com.intellij.ml.inline.completion.impl.diagnostic.SilentCompletion
import com.intellij.ml.inline.completion.impl.diagnostic.SkipReason
import com.intellij.ml.inline.completion.impl.diagnostic.TriggerModelOutcome
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import javax.swing.JComponent
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class CompletionsWindowTabs(parentDisposable: Disposable) : WindowTab {
  /**
   * Owns the tab strip; only its component is exposed, through the component property.
   */
  private val tabsPanel = SideTabs()
  override val component: JComponent = tabsPanel.component
  /**
   * Each panel field is assigned once in init, after the Disposer registration. That lets every
   * panel receive a this that is already registered.
   */
  private val triggerModelProcessing: MLCompletionProposalsList
  private val composedContext: MLCompletionContextPanel
  private val modelInference: MLCompletionProposalsList
  private val rawMappingStep: MLCompletionMappersPanel
  private val grouping: MLCompletionProposalsList
  private val filteredRaw: MLCompletionProposalsList
  private val analyzed: MLCompletionProposalsList
  private val analyzedMappingStep: MLCompletionMappersPanel
  private val filteredAnalyzed: MLCompletionProposalsList
  private val filterModelProcessing: MLCompletionProposalsList
  private val resultProposals: MLCompletionProposalsList

  init {
    // Registered before any panel is built, so this object's lifetime is tied to parentDisposable
    // before the panels take it as their parent.
    Disposer.register(parentDisposable, this)
    // Some stage types get two panels. MLCompletionProposalsList backs most stages, and
    // MLCompletionMappersPanel is used for both mapping steps.
    triggerModelProcessing = MLCompletionProposalsList("Local trigger model", this)
    composedContext = MLCompletionContextPanel("Model context", this)
    modelInference = MLCompletionProposalsList("Model inference", this)
    rawMappingStep = MLCompletionMappersPanel("Transform raw proposals", this)
    grouping = MLCompletionProposalsList("Group similar proposal", this)
    filteredRaw = MLCompletionProposalsList("Simple filters", this)
    analyzed = MLCompletionProposalsList("Advanced analysis", this)
    analyzedMappingStep = MLCompletionMappersPanel("Transform analyzed proposals", this)
    filteredAnalyzed = MLCompletionProposalsList("Advanced filters", this)
    filterModelProcessing = MLCompletionProposalsList("Local filter model", this)
    resultProposals = MLCompletionProposalsList("Result", this)
    // The insert calls follow the same sequence as the panels are created. Reordering them changes
    // the order in which tabsPanel receives the tabs.
    tabsPanel.insert(triggerModelProcessing)
    tabsPanel.insert(composedContext)
    tabsPanel.insert(modelInference)
    tabsPanel.insert(rawMappingStep)
    tabsPanel.insert(grouping)
    tabsPanel.insert(filteredRaw)
    tabsPanel.insert(analyzed)
    tabsPanel.insert(analyzedMappingStep)
    tabsPanel.insert(filteredAnalyzed)
    tabsPanel.insert(filterModelProcessing)
    tabsPanel.insert(resultProposals)
  }

  /**
   * Runs off the UI thread, as the annotation requires. It suspends, so a caller must be inside a
   * coroutine.
   */
  @RequiresBackgroundThread
  suspend fun addMessage(message: SessionMessagePayload) {
    // The when is used as a statement. A payload type with no branch here falls through silently
    // and only triggers the tab selection at the end.
    when (message) {
      is CompletionInvoked -> { /* Ignored */
      }

      is ClientSelected -> { /* Ignored */
      }

      is ContextMessage -> {
        composedContext.addContext(message)
      }

      is ModelInferred -> {
        // Model inference gets its timing here, its proposals from PipelineStartsWith, and its
        // multi-line result from MultilineApplicability.
        modelInference.addWholeStepTime(message.duration)
      }

      is TriggerModelOutcome -> {
        // Records the duration before the outcome itself, the same timing-first order used for the
        // filter model below.
        triggerModelProcessing.addWholeStepTime(message.duration)
        triggerModelProcessing.addTriggerModelMessage(message)
      }

      is PipelineStartsWith -> {
        modelInference.add(message.proposals, message.previewContext)
      }

      is MappingsRaw -> {
        // A mapping step sends an aggregate before/after snapshot with its total time, while
        // MapperRaw adds per-mapper diagnostics to the same panel.
        rawMappingStep.afterTransformations(message.before, message.after)
        rawMappingStep.addWholeStepTime(message.duration)
      }

      is MapperRaw -> {
        rawMappingStep.addMapper(message.mapperDiagnostics)
      }

      is Grouped -> {
        grouping.addGroups(message.groups)
        grouping.addWholeStepTime(message.duration)
      }

      is FilteredRaw -> {
        // Filtered items and the filtering time arrive as separate messages (FilteredRaw, then
        // RawFilteringCompleted), so one panel is filled in two steps.
        filteredRaw.addFiltered(message.items)
      }

      is RawFilteringCompleted -> {
        filteredRaw.addWholeStepTime(message.duration)
      }

      is Analyzed -> {
        analyzed.addAnalyzed(message.proposals)
        // Analyzed reports its duration as a plain number in milliseconds, unlike the other steps.
        // It is converted here, for example 250 becomes a 250 ms Duration.
        analyzed.addWholeStepTime(message.duration.toDuration(DurationUnit.MILLISECONDS))
      }

      is MappingsAnalyzed -> {
        analyzedMappingStep.afterTransformations(message.before, message.after)
        analyzedMappingStep.addWholeStepTime(message.duration)
      }

      is MapperAnalyzed -> {
        analyzedMappingStep.addMapper(message.mapperDiagnostics)
      }

      is FilteredAnalyzed -> {
        filteredAnalyzed.addFiltered(message.items)
      }

      is AnalyzedFilteringCompleted -> {
        filteredAnalyzed.addWholeStepTime(message.duration)
      }

      is ResultProposals -> {
        // An empty result list is skipped, so the Result tab only receives lists that contain
        // proposals.
        if (message.proposals.isNotEmpty()) {
          resultProposals.add(message.proposals)
        }
      }

      is AddCachedProposals -> { /* Ignored */
      }

      is FilterModelMessage -> {
        // The filter model panel gets the response first, then the step time.
        filterModelProcessing.addFilterModelResponse(message)
        filterModelProcessing.addWholeStepTime(message.duration)
      }

      is CaretCustomLanguage -> { /* Ignored */
      }

      is SkipReason -> { /* Ignored */
      }

      is SilentCompletion -> { /* Ignored */
      }

      is ProposalForFilterModel -> { /* Ignored */
      }

      is IncompatibleUxMode -> { /* Ignored */
      }

      is MultilineApplicability -> {
        // Adds the multi-line applicability result to the inference tab rather than to a tab of
        // its own.
        modelInference.addMultiLineResult(message.result)
      }

      is IsComment -> { /* Ignored */
      }

      is JsonSchemaLength -> { /* Ignored */
      }
    }
    // Runs for every message, ignored types included. This keeps the selection on the furthest
    // stage that is enabled.
    tabsPanel.selectLastEnabled()
  }

  /**
   * Nothing is released here directly; anything registered under this Disposable is disposed
   * through Disposer.
   */
  override fun dispose() {}
}
