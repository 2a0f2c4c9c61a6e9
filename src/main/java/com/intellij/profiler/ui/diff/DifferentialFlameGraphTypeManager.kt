/*
 * Holds the set of differential flame graph views and switches a flame graph panel between them.
 * Each type supplies a cell renderer and a fraction rule. createRenderer and createModel start
 * from the last listed type, createActions offers one selection action per type, and
 * updateFlameGraphType applies a chosen type's renderer and rule to a panel.
 */
package com.intellij.profiler.ui.diff

import com.intellij.icons.AllIcons
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.statistics.FusAwareActionGroup
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ui.BaseCallStackElementRenderer
import com.intellij.profiler.ui.callusage.FlameGraphComponent
import com.intellij.profiler.ui.flamegraph.FlameGraphPanel

class DifferentialFlameGraphTypeManager(internal val flameGraphComponent: FlameGraphComponent,
                                        private val baseRenderer: BaseCallStackElementRenderer,
                                        private val metric: ValueMetric) {
  /**
   * List order fixes the order of entries in the popup, and the last entry is the starting type.
   */
  private val flameGraphTypes = listOf(
    DifferentialFlameGraphType.BaselineTreeBased(),
    DifferentialFlameGraphType.NewTreeBased(),
    DifferentialFlameGraphType.DifferenceBased(),
    DifferentialFlameGraphType.ShowDiffToTheRight())

  private val initialFlameGraphType = flameGraphTypes.last()

  /**
   * Starts equal to the type used by createRenderer and createModel, so the initial selection
   * matches what is drawn.
   */
  internal var selectedFlameGraphType = initialFlameGraphType

  fun createRenderer() = DifferentialFlameGraphRenderer(initialFlameGraphType.cellRenderer, baseRenderer, metric)

  fun createModel(model: CallTreeNode<out BaseCallStackElement>) = DifferentialFlameGraphModel(model).also {
    it.updateFractionRule(initialFlameGraphType.fractionRule)
  }

  fun createActions() = FusAwareActionGroup(ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.DIFF_FG_SELECT_TYPE).also {
    it.templatePresentation.icon = AllIcons.Actions.Diff
    it.templatePresentation.text = profilerMessage("ui.flamechart.actions.diff.select.type")
    it.isPopup = true

    // One entry per type, labelled with the type's name and given this manager so it can apply the
    // choice.
    flameGraphTypes.forEach { type ->
      it.add(SelectFlameGraphTypeAction(type, this, type.name))
    }
  }

  internal fun updateFlameGraphType(panel: FlameGraphPanel<CallTreeNode<BaseCallStackElement>>, type: DifferentialFlameGraphType) {
    // A new renderer replaces the old one instead of having its cell renderer changed.
    panel.renderer = DifferentialFlameGraphRenderer(type.cellRenderer, baseRenderer, metric)
    (panel.model as? DifferentialFlameGraphModel)?.also {
      it.updateFractionRule(type.fractionRule)
      panel.model = it
    }
  }
}
