/*
 * Renders each row of the profiler call tree with one shared panel: a right-aligned fraction
 * label, an optional recursion icon, the call's text and an optional folding label.
 * getTreeCellRendererComponent first resets every part in updateComponents. It then has
 * createUIData turn the tree node into display data through the MainCallTreeUIModel, and shows
 * only the parts that data needs. The recursion icon and the folding label are the highlightable
 * links. mouseClicked checks which of them is under the mouse in the highlighted row, then either
 * opens a focus-on-subtree tab or sends a Toggle command to the grouping controller.
 */
package com.intellij.profiler.ui.callusage

import com.intellij.icons.AllIcons
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.diff.produceDiffDependentValue
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ui.CommonProfilerTabNameWithId
import com.intellij.profiler.ui.MainCallTreeDataComponent
import com.intellij.profiler.ui.addFocusOnSubTreeTab
import com.intellij.profiler.ui.collapseRecursionCallsActionText
import com.intellij.profiler.ui.fractionToString
import com.intellij.profiler.ui.metricsStringWidth
import com.intellij.profiler.ui.flamechart.FlameChartColors
import com.intellij.profiler.ui.grouping.FoldingNodesGroup
import com.intellij.profiler.ui.grouping.GroupingCommand
import com.intellij.profiler.ui.treetable.MouseAwareTreeCellRendererPanel
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTreeTable
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.render.RenderingUtil
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.event.MouseEvent
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.SwingConstants
import javax.swing.tree.TreePath
import org.jetbrains.annotations.TestOnly

/**
 * Renderer for call tree cells.
 */
class CallUsageTreeCellRenderer(
  treeTable: JBTreeTable,
  private val parentComponent: MainCallTreeDataComponent,
) : MouseAwareTreeCellRendererPanel(treeTable.tree) {

  companion object {
    data class TreeNodeUIData(val uiValue: TreeNodeUIValue, val visibleNode: BaseCallStackElement, val recursionCount: Int)

    /**
     * Returns null when the visible node view has no call, and the caller then leaves the row in
     * its reset state. produceDiffDependentValue chooses between a Regular and a Diff value. The
     * Diff value uses 0 for a baseline or new value that is missing because data or the field is
     * null.
     */
    fun createUIData(treeModel: MainCallTreeUIModel, delegatedTreeNode: CallTreeNode<BaseCallStackElement>): TreeNodeUIData? {
      val recursionCount = treeModel.recursionCount(delegatedTreeNode)
      val uiNodeView = treeModel.getUIVisibleNodeView(delegatedTreeNode)
      val visibleCall = uiNodeView.call ?: return null
      val uiValue: TreeNodeUIValue = delegatedTreeNode.produceDiffDependentValue(
        {
          TreeNodeUIValue.Regular(
            uiNodeView.value,
            uiNodeView.fractionOfParentCallDouble,
            uiNodeView.fractionOfAllCallsDouble,
            treeModel.treeNodeToggledViewFraction(uiNodeView)
          )
        },
        { TreeNodeUIValue.Diff(data?.baselineValue ?: 0, data?.newValue ?: 0) })
      /**
       * The row shows the visible view's call, the same one checked above.
       */
      return TreeNodeUIData(uiValue, visibleCall, recursionCount)
    }
  }

  /**
   * updateMetrics shows only Regular values; for a Diff value the metrics label stays hidden.
   */
  sealed interface TreeNodeUIValue {
    data class Regular(
      val value: Long,
      // values are available only in tests
      @field:TestOnly val fractionOfParentCall: Double,
      @field:TestOnly val fractionOfAllCalls: Double,
      val toggledViewFraction: MainCallTreeUIModel.TreeNodeToggledViewFraction,
    ) : TreeNodeUIValue
    data class Diff(val oldValue: Long, val newValue: Long) : TreeNodeUIValue
  }

  private val INSETS = JBUI.Borders.emptyTop(3)
  private val metrics = JBLabel()
  private val recursionIcon = JBLabel(AllIcons.Gutter.RecursiveMethod)

  private val horizontalStrut = Box.createHorizontalStrut(8)

  private val label = SimpleColoredComponent()

  private val expandCollapseGroupLabel = MouseAwareLabel()

  /**
   * Every part in optional is hidden at the start of each render and shown again only if the
   * current row needs it. The parts in links are the hover targets that getHighlightables returns.
   */
  private val optional = arrayOf<JComponent>(metrics, recursionIcon, expandCollapseGroupLabel)
  private val links = arrayOf<JComponent>(recursionIcon, expandCollapseGroupLabel)

  init {
    layout = HorizontalLayout(0)
    add(metrics)
    add(recursionIcon)
    add(horizontalStrut)
    add(label)
    add(expandCollapseGroupLabel)


    metrics.border = JBUI.Borders.emptyRight(8)
    metrics.horizontalAlignment = SwingConstants.RIGHT
    // The metrics column gets a fixed width, the measured string width plus 8 pixels for the right
    // border, so fractions line up across rows.
    val metricsSize = metricsStringWidth(tree, true, parentComponent.isDiff) + 8
    if (metrics.width != metricsSize) {
      metrics.preferredSize = Dimension(metricsSize, 0)
    }
    expandCollapseGroupLabel.border = JBUI.Borders.emptyLeft(15)

    // Passes this renderer to a listener on the grouping controller, so the renderer can react to
    // folding changes.
    parentComponent.groupingController.addGroupingListener(RendererFoldingListener(this))
  }

  override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean,
                                            row: Int, hasFocus: Boolean): CallUsageTreeCellRenderer {
    updateComponents(selected)

    // If the model is not a MainCallTreeUIModel, the row is returned blank, with only the
    // background and colours set.
    val model = tree.model as? MainCallTreeUIModel ?: return this

    @Suppress("UNCHECKED_CAST")
    val delegatedTreeNode = value as CallTreeNode<BaseCallStackElement>
    val uiData = CallUsageTreeCellRenderer.createUIData(model, delegatedTreeNode) ?: return this

    updateMetrics(uiData, selected)
    updateRecursionIcon(uiData, row)

    parentComponent.callStackElementRenderer.appendStackElementInRenderer(uiData.visibleNode, label, tree, selected)
    updateExpandCollapseLabel(delegatedTreeNode)

    return this
  }

  private fun updateComponents(selected: Boolean) {
    // The same panel paints every row, so leftovers from the previous row must be hidden and
    // cleared here.
    optional.forEach { it.isVisible = false }
    label.clear()

    background = RenderingUtil.getBackground(tree, selected)
    toolTipText = null

    val fg = RenderingUtil.getForeground(tree, selected)
    // On a selected row the links take the selection foreground so they stay readable; otherwise
    // they use the theme's link colour.
    val hover = if (selected) fg else JBUI.CurrentTheme.Link.Foreground.ENABLED
    links.filterIsInstance<MouseAwareLabel>().forEach { it.hoverground = hover; it.foreground = hover }

    metrics.foreground = fg
    label.foreground = fg
  }

  private fun updateMetrics(uiData: TreeNodeUIData, selected: Boolean) {
    when (val uiValue = uiData.uiValue) {
      is TreeNodeUIValue.Regular -> {
        val frac = uiValue.toggledViewFraction.fractionValue
        // Unselected rows colour the fraction by its heat through getFireColor. Selected rows keep
        // the selection foreground set in updateComponents.
        if (!selected) {
          metrics.foreground = FlameChartColors.getFireColor(frac)
        }
        metrics.isVisible = true
        metrics.text = fractionToString(frac)
      }
      is TreeNodeUIValue.Diff -> {}
    }
  }

  private fun updateRecursionIcon(uiData: TreeNodeUIData, row: Int) {
    if (uiData.recursionCount > 0) {
      recursionIcon.isVisible = true
      recursionIcon.border = INSETS

      // The tooltip is set only while the mouse rests on this row's recursion icon.
      if (highlightedRow == row && highlightedComponent === recursionIcon) {
        toolTipText = collapseRecursionCallsActionText(uiData.recursionCount)
      }
    }
  }

  private fun updateExpandCollapseLabel(node: CallTreeNode<out BaseCallStackElement>) {
    // Only FoldingNodesGroup nodes get the folding label, and its text comes from the group
    // itself.
    val groupNode = node as? FoldingNodesGroup ?: return
    expandCollapseGroupLabel.isVisible = true
    expandCollapseGroupLabel.text = groupNode.labelText
  }

  override fun mouseClicked(event: MouseEvent) {
    // Only left-button clicks act; other buttons are ignored.
    if (event.button != MouseEvent.BUTTON1) return

    // The path comes from the highlighted row, the one under the mouse, not from the selected row.
    val path = tree.getPathForRow(highlightedRow)
    if (highlightedComponent === recursionIcon) {
      ProfilerUsageTriggerCollector.logSnapshotInteraction(
        parentComponent.project, ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.CT_RECURSION_COLLAPSE,
        CommonProfilerTabNameWithId.CALL_TREE)
      val model = tree.model as? MainCallTreeUIModel ?: return
      val node = path.lastPathComponent ?: return
      // Logs the usage event, then opens a focus-on-subtree tab for the visible node view's
      // wrapped node.
      addFocusOnSubTreeTab(parentComponent, model.getUIVisibleNodeView(node as CallTreeNode<BaseCallStackElement>).maybeWrappedVisibleTreeNode, true)
    }
    else if (highlightedComponent === expandCollapseGroupLabel) {
      changeFoldingState(path)
    }
  }

  private fun changeFoldingState(path: TreePath) {
    val node = path.lastPathComponent ?: return
    // The folding label is only made visible for FoldingNodesGroup rows, so a click on it is
    // expected to find such a node here.
    val foldingNodesGroup = node as FoldingNodesGroup<*>
    parentComponent.groupingController.execute(GroupingCommand.Toggle(foldingNodesGroup))
  }

  override fun getHighlightables(): Array<JComponent> = links
}
