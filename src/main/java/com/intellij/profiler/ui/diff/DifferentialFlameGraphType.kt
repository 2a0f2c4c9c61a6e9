package com.intellij.profiler.ui.diff

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.profiler.AbstractProfilerToolWindowPanel
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.diff.DiffCallWithValue
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ui.MainCallTreeDataComponent
import com.intellij.profiler.ui.callusage.BackgroundType
import com.intellij.profiler.ui.flamegraph.CallUsageNodeFlameGraphModel
import com.intellij.ui.content.Content
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RectangularShape
import kotlin.math.abs

/** Which value of a diff node sets the width of its frame. */
enum class DiffFractionRule { BASELINE, NEW, LARGER }

/** Draws what a diff frame adds to its fill. */
interface DifferentialFlameGraphCellRenderer {
  /** Whether the fill mixes the baseline and new colours (else it is the plain colour of the call). */
  val requiresMixedColor: Boolean

  /**
   * backgroundType may be null.
   */
  fun paintDiffRectangle(g: Graphics2D, innerRectangle: RectangularShape, data: DiffCallWithValue<*>, backgroundType: BackgroundType?)
}

/** The ways a diff flame graph is drawn: frames sized by the baseline, by the new snapshot, or by the larger one with the change at the right. */
sealed class DifferentialFlameGraphType(val name: String, val fractionRule: DiffFractionRule, val cellRenderer: DifferentialFlameGraphCellRenderer) {
  private object Mixed : DifferentialFlameGraphCellRenderer {
    override val requiresMixedColor: Boolean get() = true
    /**
     * Adds nothing: the change is carried by the mixed fill colour.
     */
    override fun paintDiffRectangle(g: Graphics2D, innerRectangle: RectangularShape, data: DiffCallWithValue<*>, backgroundType: BackgroundType?) = Unit
  }

  /** Marks the part of the frame that grew (red) or fell away (green) at its right end. */
  private object ToTheRight : DifferentialFlameGraphCellRenderer {
    override val requiresMixedColor: Boolean get() = false
    override fun paintDiffRectangle(g: Graphics2D, innerRectangle: RectangularShape, data: DiffCallWithValue<*>, backgroundType: BackgroundType?) {
      val larger = maxOf(data.baselineValue, data.newValue)
      // Nothing is marked when both values are 0 or they are equal.
      if (larger == 0L || data.baselineValue == data.newValue) return
      // The marked part is the change over the larger value: baseline 40, new 50 and width 100
      // give 20 pixels of red at the right end.
      val part = innerRectangle.width * abs(data.newValue - data.baselineValue) / larger
      g.color = if (data.newValue > data.baselineValue) Color(0xE5534B) else Color(0x57AB5A)
      g.fill(Rectangle2D.Double(innerRectangle.x + innerRectangle.width - part, innerRectangle.y, part, innerRectangle.height))
    }
  }

  class BaselineTreeBased : DifferentialFlameGraphType(profilerMessage("ui.flamechart.diff.type.baseline"), DiffFractionRule.BASELINE, Mixed)
  class NewTreeBased : DifferentialFlameGraphType(profilerMessage("ui.flamechart.diff.type.new"), DiffFractionRule.NEW, Mixed)
  class DifferenceBased : DifferentialFlameGraphType(profilerMessage("ui.flamechart.diff.type.difference"), DiffFractionRule.LARGER, Mixed)
  class ShowDiffToTheRight : DifferentialFlameGraphType(profilerMessage("ui.flamechart.diff.type.right"), DiffFractionRule.LARGER, ToTheRight)
}

/** A diff tree as a flame graph: the frame widths follow the [DiffFractionRule] set. */
class DifferentialFlameGraphModel(root: CallTreeNode<out BaseCallStackElement>) : CallUsageNodeFlameGraphModel<BaseCallStackElement>(root) {
  /**
   * LARGER until updateFractionRule is called; that call only stores the rule, so frames keep
   * their layout until fractions are asked for again.
   */
  private var rule = DiffFractionRule.LARGER

  fun updateFractionRule(rule: DiffFractionRule) {
    this.rule = rule
  }

  private fun width(node: CallTreeNode<*>): Long {
    // A node without diff data takes the sum of its children's widths, all the way down.
    val data = node.data as? DiffCallWithValue<*> ?: return node.children.sumOf { width(it) }
    return when (rule) {
      DiffFractionRule.BASELINE -> data.baselineValue
      DiffFractionRule.NEW -> data.newValue
      DiffFractionRule.LARGER -> maxOf(data.baselineValue, data.newValue)
    }
  }

  override fun getExactFractionOfParent(parent: CallTreeNode<BaseCallStackElement>, child: CallTreeNode<BaseCallStackElement>): com.intellij.profiler.api.Fraction =
    com.intellij.profiler.api.Fraction(width(child), maxOf(width(parent), getChildren(parent).sumOf { width(it) }))
}

/** Picks [type] for the flame graph of [manager]. */
internal class SelectFlameGraphTypeAction(
  private val type: DifferentialFlameGraphType,
  private val manager: DifferentialFlameGraphTypeManager,
  text: String,
) : DumbAwareToggleAction(text) {
  override fun isSelected(e: AnActionEvent): Boolean = manager.selectedFlameGraphType === type

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // Unchecking does nothing; a type is left only by picking another.
    if (!state) return
    manager.selectedFlameGraphType = type
    ProfilerUsageTriggerCollector.logDiffFlameGraphTypeChanged(e.project, type)
    // The type is stored before the graph is updated, so isSelected already reports it.
    manager.updateFlameGraphType(manager.flameGraphComponent.flameGraphPanel, type)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

/** Compares the snapshot of [group]'s component with the one of the tab named [baselineName]. */
internal class CompareWithSnapshotAction(
  private val baselineName: String,
  private val group: CompareSnapshotsActionGroup,
  private val currentTab: Content,
  private val baselineComponent: MainCallTreeDataComponent?,
  private val panel: AbstractProfilerToolWindowPanel,
) : DumbAwareAction(profilerMessage("ui.diff.compare.with", baselineName)) {
  override fun actionPerformed(e: AnActionEvent) {
    ProfilerUsageTriggerCollector.logSnapshotInteraction(ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.PROFILER_CREATE_DIFF, e)
    // With no baseline component nothing is compared, though the interaction has already been
    // logged.
    group.compareWith(baselineName, currentTab.displayName ?: "", baselineComponent ?: return, panel)
  }
}
