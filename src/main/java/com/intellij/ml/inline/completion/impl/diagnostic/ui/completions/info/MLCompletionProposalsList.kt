/*
 * Builds a diagnostic side tab that shows ML completion proposals as they pass through the
 * pipeline: scored raw proposals, groups, filtered proposals, correctness analysis, filter-model
 * verdicts and trigger-model outcomes. Each suspend add method sets isEnabled to true and builds
 * its proposal components with ProposalComponentBuilder on the caller's dispatcher. It then
 * switches to Dispatchers.EDT only to attach the results to itemsPanel. The four list- or
 * map-taking add methods return early on empty input, while the filter-model and trigger-model
 * methods always add an item. Summary rows above the list are bound to string properties and
 * appear only once a non-blank value is set.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.diagnostic.FilterModelMessage
import com.intellij.ml.inline.completion.impl.diagnostic.PreviewContext
import com.intellij.ml.inline.completion.impl.diagnostic.TriggerModelOutcome
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.ProposalComponentBuilder
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.ml.inline.completion.impl.inline.MultiLineApplicabilityResult
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.TextRange
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt
import kotlin.time.Duration
import javax.swing.BoxLayout
import javax.swing.JPanel

class MLCompletionProposalsList(
  @NlsSafe override val title: String,
  private val disposable: Disposable,
) : SideTabs.TabComponent {
  /**
   * Starts false and flips to true on the first add call, before any component reaches the panel;
   * addWholeStepTime and addMultiLineResult do not change it.
   */
  override val isEnabled: AtomicProperty<Boolean> = AtomicProperty(false)
  private val wholeStepTimeText = AtomicProperty("")
  /**
   * The vertical BoxLayout stacks proposal components top to bottom in the order they are added.
   */
  internal val itemsPanel = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }
  private val cloudModelResponseType = AtomicProperty("")
  private val cloudFilterModelProbability = AtomicProperty("")
  private val multiLineDecision = AtomicProperty("")

  override val component: JBScrollPane =
    JBScrollPane(panel {
      // Each summary row stays hidden while its bound string is blank, so setting a non-blank
      // value both fills and reveals the row.
      row { text("").bindText(wholeStepTimeText) }.visibleIf(wholeStepTimeText.transform { it.isNotBlank() })
      row { text("").bindText(cloudModelResponseType) }.visibleIf(cloudModelResponseType.transform { it.isNotBlank() })
      row { text("").bindText(cloudFilterModelProbability) }.visibleIf(cloudFilterModelProbability.transform { it.isNotBlank() })
      row { text("").bindText(multiLineDecision) }.visibleIf(multiLineDecision.transform { it.isNotBlank() })
      row {
        cell(itemsPanel)
      }
    }.apply {
      border = PANEL_PADDING
    })

  /**
   * The description rounds the score to a whole percent, so a score of 0.873 becomes 87.3, then
   * 87, shown as "Probability 87%".
   */
  suspend fun add(proposals: List<MLCompletionProposal>, previewContext: PreviewContext? = null) {
    if (proposals.isEmpty()) return
    isEnabled.set(true)
    val proposalComponents = proposals
      .map {
        ProposalComponentBuilder(disposable)
          .setText(it.suggestion)
          .setPreview(it.suggestion, previewContext, disposable)
          .setDescription("Probability ${(it.score * 100).roundToInt()}%")
          .build()
      }
    // Swing components must be changed on the event dispatch thread, so only this insertion step
    // runs on EDT.
    withContext(Dispatchers.EDT, AddProposalPanels(proposalComponents, this))
  }

  /**
   * The map is handed whole to AddProposalGroups on the EDT; no components are built here.
   */
  suspend fun addGroups(groups: Map<RawMLCompletionProposal, List<RawMLCompletionProposal>>) {
    if (groups.isEmpty()) return
    isEnabled.set(true)
    withContext(Dispatchers.EDT, AddProposalGroups(groups, this))
  }

  /**
   * A proposal with a non-empty filter list is struck out in red across its whole text and
   * described by the first filter's debugDescription; an empty list leaves the text plain with an
   * empty description.
   */
  suspend fun <T : MLCompletionProposal> addFiltered(items: Map<T, List<ProposalFilter>>) {
    if (items.isEmpty()) return
    isEnabled.set(true)
    val filteredItemPanels = items
      .map { (k, v) ->
        val firstFilteredBy = v.firstOrNull()
        ProposalComponentBuilder(disposable)
          .setText(
            k.suggestion,
            if (v.isNotEmpty()) {
              listOf(
                TextRange(0, k.suggestion.length) to redStrikeoutAttributes
              )
            } else emptyList()
          )
          .setDescription(firstFilteredBy?.debugDescription ?: "")
          .build()
      }
    withContext(Dispatchers.EDT, AddFilteredProposalPanels(filteredItemPanels, this))
  }

  suspend fun addAnalyzed(proposals: List<AnalyzedMLCompletionProposal>) {
    if (proposals.isEmpty()) return
    isEnabled.set(true)
    val analyzedProposals = proposals
      .map { proposal ->
        if (proposal.correctnessState is CorrectnessAnalysisState.Unknown) {
          ProposalComponentBuilder(disposable)
            .setText(proposal.suggestion)
            .setDescription(MLCompletionMessageBundle.message("ml.completion.diagnostics.no.semantic.correctness.information"))
            .build()
        } else {
          val errors = proposal.correctnessState.errors()
          // Every character starts green, then ACCEPTABLE error ranges turn yellow and CRITICAL
          // ones red, with endOffset exclusive; red is applied last, so it wins on overlap. For
          // length 5, an acceptable error at 1..3 and a critical one at 2..4 give green, yellow,
          // red, red, green.
          val customHighlighting = Array(proposal.suggestion.length) { JBColor.GREEN }
            .also { colors ->
              errors.filter { it.severity == Severity.ACCEPTABLE }
                .flatMap { it.location.startOffset until it.location.endOffset }
                .forEach {
                  colors[it] = JBColor.YELLOW
                }

              errors.filter { it.severity == Severity.CRITICAL }
                .flatMap { it.location.startOffset until it.location.endOffset }
                .forEach {
                  colors[it] = JBColor.RED
                }
            }
            .mapIndexed { index, color ->
              TextRange(index, index + 1) to TextAttributes().apply {
                effectType = EffectType.WAVE_UNDERSCORE
                effectColor = color
              }
            }
          ProposalComponentBuilder(disposable)
            .setText(proposal.suggestion, customHighlighting)
            .setDescription(errors.joinToString { it.debugName })
            .build()
        }
      }
    withContext(Dispatchers.EDT, AddAnalyzedProposalPanels(analyzedProposals, this))
  }

  suspend fun addFilterModelResponse(message: FilterModelMessage) {
    isEnabled.set(true)
    val item = ProposalComponentBuilder(disposable)
      .setText(
        message.proposal.suggestion,
        if (!message.pass) listOf(TextRange(0, message.proposal.suggestion.length) to redStrikeoutAttributes) else emptyList()
      )
      .setDescription(message.response.toString())
      .build()
    withContext(Dispatchers.EDT) {
      itemsPanel.add(item)
    }
  }

  suspend fun addTriggerModelMessage(message: TriggerModelOutcome) {
    isEnabled.set(true)
    val item = ProposalComponentBuilder(disposable)
      .setText(message.toString())
      .build()
    withContext(Dispatchers.EDT) {
      itemsPanel.add(item)
    }
  }

  fun addWholeStepTime(duration: Duration) {
    // Reports whole milliseconds, so 1.5 seconds shows as "Whole step time: 1500ms".
    wholeStepTimeText.set("Whole step time: ${duration.inWholeMilliseconds}ms")
  }

  fun addMultiLineResult(result: MultiLineApplicabilityResult) {
    multiLineDecision.set("MultiLine decision: ${result.name}")
  }

  private companion object {
    /**
     * This single TextAttributes instance is shared by every struck-out proposal in the filtered
     * and filter-model views.
     */
    val redStrikeoutAttributes = TextAttributes().apply {
      effectType = EffectType.STRIKEOUT
      effectColor = JBColor.RED
    }

    val detailsTextAttributes = SimpleTextAttributes.GRAYED_ATTRIBUTES
  }
}
