package com.intellij.profiler.ui.callusage

import com.intellij.ide.CopyProvider
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.MainCallTreeNode
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.diff.DiffCallWithValue
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ui.ProfilerTabComponentNameWithId
import com.intellij.profiler.ui.flamegraph.FlameGraphPanel
import com.intellij.profiler.ui.grouping.FoldingNodesGroup
import com.intellij.profiler.ui.grouping.GroupingController
import com.intellij.profiler.ui.grouping.GroupingListener
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTreeTable
import com.intellij.ui.treeStructure.treetable.TreeTableModel
import com.intellij.util.ui.tree.AbstractTreeModel
import java.awt.Color
import java.awt.datatransfer.StringSelection
import javax.swing.Icon
import javax.swing.tree.TreePath

/** The stored options of the profiler views. */
internal val settings: CommonProfilerUISettings get() = CommonProfilerUISettings.getInstance()

/** The call tree node a view has picked. */
@JvmField
val SELECTED_CALL_USAGE: DataKey<CallTreeNode<BaseCallStackElement>> = DataKey.create("profiler.selected.call.usage")

/** The root of the tree a view shows. */
@JvmField
val MODEL_ROOT: DataKey<CallTreeNode<out BaseCallStackElement>> = DataKey.create("profiler.model.root")

/** A share drawn as a bar behind its value: [value] from 0 to 1, [natureValue] the number written. */
data class Percentage(val value: Double, val natureValue: Number)

/** The children a model gives a node. */
interface ChildrenAccess<T> {
  fun getChildren(parent: T): List<T>
}

abstract class DirectChildrenAccess<T> : ChildrenAccess<T>

/** Keeps the values it applies to while enabled. */
interface TreeFilter<in T> {
  val isEnabled: Boolean
  fun apply(value: T): Boolean
}

/** The children of a node that pass [filter] while it is enabled. */
class FilteredChildrenAccess(
  private val filter: TreeFilter<CallTreeNode<out BaseCallStackElement>>,
  private val delegate: ChildrenAccess<CallTreeNode<BaseCallStackElement>>,
) : ChildrenAccess<CallTreeNode<BaseCallStackElement>> {
  /**
   * While the filter is disabled, the delegate's list is returned as it is.
   */
  override fun getChildren(parent: CallTreeNode<BaseCallStackElement>): List<CallTreeNode<BaseCallStackElement>> =
    delegate.getChildren(parent).let { children -> if (filter.isEnabled) children.filter(filter::apply) else children }
}

/** Orders the children of a diff node by the larger of their two values, largest first. */
class DiffChildrenByDescendingValue : Comparator<CallTreeNode<BaseCallStackElement>> {
  /**
   * Diff data weighs the larger of its two values (baseline 30, new 50 gives 50), other data
   * weighs its value, and a node without data weighs 0.
   */
  private fun weight(node: CallTreeNode<BaseCallStackElement>): Long =
    (node.data as? DiffCallWithValue<*>)?.let { maxOf(it.baselineValue, it.newValue) } ?: (node.data?.value ?: 0L)

  /**
   * Comparing b to a gives the largest first. Equal weights compare as 0, so the stable sortedWith
   * keeps the model order for ties.
   */
  override fun compare(a: CallTreeNode<BaseCallStackElement>, b: CallTreeNode<BaseCallStackElement>): Int = weight(b).compareTo(weight(a))
}

/** A node as a view shows it: its call, value and shares of its parent and of the root. */
class UIVisibleCallTreeNode<Call : BaseCallStackElement>(
  val maybeWrappedVisibleTreeNode: CallTreeNode<Call>,
  val call: Call?,
  val value: Long,
  val fractionOfParentCallDouble: Double,
  val fractionOfAllCallsDouble: Double,
)

/** What a flame graph tooltip tells of a node. */
sealed class UIVisibleCallTreeNodeInfo(val call: BaseCallStackElement, val value: Long) {
  class Regular(call: BaseCallStackElement, value: Long, val fractionOfAll: Double, val fractionOfParent: Double) : UIVisibleCallTreeNodeInfo(call, value)
  class Diff(call: BaseCallStackElement, value: Long, val baselineValue: Long) : UIVisibleCallTreeNodeInfo(call, value)
}

/**
 * The tree-table model of a call tree: the tree column names the calls, the others give the total and own values with
 * their shares of the root (in a diff: baseline, new value, difference and factor).
 */
abstract class CallTreeUIModel(private val rootNode: CallTreeNode<BaseCallStackElement>?, protected val metrics: ValueMetric?)
  : AbstractTreeModel(), TreeTableModel {
  /**
   * When true, the table has five columns and diff values; getColumnCount, getColumnName and
   * getValueAt all read it.
   */
  open val shouldUseDiffColumns: Boolean get() = false

  /** The children as the data gives them: a folded group shows the children of its last nodes. */
  inner class UIVisibleCallTreeModel {
    fun getDataModelBaseChildren(parent: CallTreeNode<BaseCallStackElement>): List<CallTreeNode<BaseCallStackElement>> =
      if (parent is FoldingNodesGroup<*> && parent.isFolded) {
        // The children of every end node of the group are joined in the order of groupEnd.
        @Suppress("UNCHECKED_CAST")
        (parent as FoldingNodesGroup<BaseCallStackElement>).groupEnd.flatMap { it.children }
      }
      else parent.children
  }

  val uiVisibleCallTreeModel: UIVisibleCallTreeModel = UIVisibleCallTreeModel()
  /**
   * Built with this model, and its getChildren reads uiVisibleCallTreeModel, which is set on the
   * line before.
   */
  protected val directAccessChildren: ChildrenAccess<CallTreeNode<BaseCallStackElement>> = CallTreeDirectChildrenAccess(this)

  /**
   * Everything the table asks of children goes through this: child lookup, counts, leaves and the
   * own value.
   */
  protected open fun getChildrenAccess(): ChildrenAccess<CallTreeNode<BaseCallStackElement>> = directAccessChildren

  /**
   * By default the share of the root is used; a subclass may pick the share of the parent instead.
   */
  protected open fun getFraction(node: UIVisibleCallTreeNode<BaseCallStackElement>): Double = node.fractionOfAllCallsDouble

  /**
   * Read again on each access; 0 when there is no root, which makes every share of the root 0.
   */
  private val rootValue: Long get() = rootNode?.let { valueOf(it) } ?: 0L

  /** A node's two values; a root without data has its children's. */
  private fun diffOf(node: CallTreeNode<*>): DiffCallWithValue<*>? = when (val data = node.data) {
    // A root without data sums only the children that carry diff data, e.g. (10→15) and (5→3) give
    // 15→18. It is null when no child has diff data.
    null -> node.children.mapNotNull { it.data as? DiffCallWithValue<*> }.takeIf { it.isNotEmpty() }
      ?.let { children -> DiffCallWithValue(node, children.sumOf { it.baselineValue }, children.sumOf { it.newValue }) }
    else -> data as? DiffCallWithValue<*>
  }

  /**
   * Only one level is summed: a child without data counts 0, not its own children's values.
   */
  private fun valueOf(node: CallTreeNode<*>): Long = node.data?.value ?: node.children.sumOf { it.data?.value ?: 0L }

  fun getUIVisibleNodeView(node: CallTreeNode<BaseCallStackElement>): UIVisibleCallTreeNode<BaseCallStackElement> {
    val value = valueOf(node)
    // The root compares with itself, so its share of parent is 1.0 unless its value is 0.
    val parentValue = node.parent?.let { valueOf(it) } ?: value
    // A zero total gives 0.0 instead of NaN; 25 of 100 gives 0.25.
    fun share(total: Long) = if (total == 0L) 0.0 else value.toDouble() / total
    return UIVisibleCallTreeNode(node, node.data?.call, value, share(parentValue), share(rootValue))
  }

  /** The parents of [node], the topmost first, while [condition] holds going up. */
  fun traverseParents(node: CallTreeNode<out BaseCallStackElement>,
                      condition: (CallTreeNode<BaseCallStackElement>) -> Boolean): List<CallTreeNode<BaseCallStackElement>> {
    // Parents are collected from the bottom up and reversed so the topmost comes first. The walk
    // stops at the first parent that fails, and the node itself is never included.
    val result = ArrayList<CallTreeNode<BaseCallStackElement>>()
    @Suppress("UNCHECKED_CAST")
    var current = node.parent as CallTreeNode<BaseCallStackElement>?
    while (current != null && condition(current)) {
      result.add(current)
      current = current.parent
    }
    return result.asReversed()
  }

  override fun getRoot(): CallTreeNode<BaseCallStackElement>? = rootNode

  /**
   * A null value or anything that is not a call tree node has no children.
   */
  @Suppress("UNCHECKED_CAST")
  private fun children(parent: Any?): List<CallTreeNode<BaseCallStackElement>> =
    (parent as? CallTreeNode<BaseCallStackElement>)?.let { getChildrenAccess().getChildren(it) }.orEmpty()

  /**
   * Each call asks the access again, so the filter and the diff sort run on every model query, and
   * the index must be in range of that list.
   */
  override fun getChild(parent: Any?, index: Int): Any = children(parent)[index]
  override fun getChildCount(parent: Any?): Int = children(parent).size
  override fun isLeaf(node: Any?): Boolean = children(node).isEmpty()
  /**
   * Matches by identity, not equals; -1 when the child is not among the children shown.
   */
  override fun getIndexOfChild(parent: Any?, child: Any?): Int = children(parent).indexOfFirst { it === child }

  /**
   * Must match the length of the name lists below and the columns getValueAt answers.
   */
  override fun getColumnCount(): Int = if (shouldUseDiffColumns) 5 else 3

  override fun getColumnName(column: Int): String = profilerMessage(
    if (shouldUseDiffColumns) listOf("ui.method.list.method", "ui.method.list.baseline", "ui.method.list.new", "ui.method.list.difference",
                                     "ui.method.list.factor")[column]
    else listOf("ui.method.list.method", "ui.method.list.total", "ui.method.list.own")[column])

  @Suppress("UNCHECKED_CAST")
  override fun getValueAt(node: Any?, column: Int): Any? {
    val callNode = node as? CallTreeNode<BaseCallStackElement> ?: return null
    val diff = diffOf(callNode)
    // Diff columns are used only for nodes with diff values. Other nodes fall through to the
    // regular columns even in diff mode.
    if (shouldUseDiffColumns && diff != null) return when (column) {
      1 -> diff.baselineValue
      2 -> diff.newValue
      3 -> SignedLong(diff.value)
      // A baseline of 0 gives positive infinity, even when the new value is 0 too.
      4 -> DiffFactor(if (diff.baselineValue == 0L) Double.POSITIVE_INFINITY else diff.value.toDouble() / diff.baselineValue)
      else -> callNode
    }
    val view = getUIVisibleNodeView(callNode)
    // The own value is the total minus the children shown, so hidden children count as own. The
    // children's sum is capped at the total, so own is never below 0: total 100 with children 60
    // and 30 gives 10, and with children summing to 120 it gives 0.
    val own = view.value - getChildrenAccess().getChildren(callNode).sumOf { valueOf(it) }.coerceAtMost(view.value)
    return when (column) {
      // The bar follows the setting (share of root or parent); the number written is the total.
      1 -> Percentage(getFraction(view), view.value)
      // Own is always a share of the root, whatever the setting; a root value of 0 gives 0.0.
      2 -> Percentage(if (rootValue == 0L) 0.0 else own.toDouble() / rootValue, own)
      else -> callNode
    }
  }
}

/** Percentages of the whole tree. */
class PercentsOfAllAction(private val component: CallTreeComponent, text: String) : DumbAwareToggleAction(text) {
  override fun isSelected(e: AnActionEvent): Boolean = settings.state.callTreeState.showPercentsOfRoot

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // Unchecking does nothing: the two percentage actions act as a pair, and only choosing the
    // other one turns this off.
    if (!state) return
    ProfilerUsageTriggerCollector.logSnapshotInteraction(ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.CT_SHOW_PERCENT_OF_TOTAL, e)
    settings.state.callTreeState.showPercentsOfRoot = true
    settingsChanged(component.treeTable)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

/** Percentages of each node's parent. */
class PercentsOfParentAction(private val component: CallTreeComponent, text: String) : DumbAwareToggleAction(text) {
  override fun isSelected(e: AnActionEvent): Boolean = !settings.state.callTreeState.showPercentsOfRoot

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    if (!state) return
    ProfilerUsageTriggerCollector.logSnapshotInteraction(ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.CT_SHOW_PERCENT_OF_PARENT, e)
    settings.state.callTreeState.showPercentsOfRoot = false
    settingsChanged(component.treeTable)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

/** Hides the calls under 1%. */
class TreeTableHideSmallNodesAction(private val treeTable: JBTreeTable) : DumbAwareToggleAction(profilerMessage("settings.callTree.hideLessOnePercent")) {
  override fun isSelected(e: AnActionEvent): Boolean = settings.state.callTreeState.hideLessOnePercents

  /**
   * Unlike the percentage actions, both states are logged and stored.
   */
  override fun setSelected(e: AnActionEvent, state: Boolean) {
    ProfilerUsageTriggerCollector.logSnapshotInteraction(ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.CT_HIDE_CALLS_LESS_PERCENT, e, state)
    settings.state.callTreeState.hideLessOnePercents = state
    settingsChanged(treeTable)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

/** Shows or hides the callee list under the call tree. */
class ShowCalleeListAction(private val component: CallTreeComponent, text: String, description: String, icon: Icon)
  : DumbAwareToggleAction(text, description, icon) {
  override fun isSelected(e: AnActionEvent): Boolean = component.calleesListVisible

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    ProfilerUsageTriggerCollector.logSnapshotInteraction(ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.CT_SHOW_CALLEE_LIST, e, state)
    component.calleesListVisible = state
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

/** A label that takes [hoverground] as its colour while the mouse is over it. */
class MouseAwareLabel : JBLabel() {
  var hoverground: Color? = null
}

/** Tells the tree of [renderer] of folding changes. */
internal class RendererFoldingListener(renderer: CallUsageTreeCellRenderer) : GroupingListener by CallUsageTreeGroupingListener(renderer)

/** Shows the new children of a group that was folded or unfolded, keeping the rows open that were. */
internal fun applyFoldingChange(model: MainCallTreeUIModel, fromRoot: TreePath, beforeFolding: List<CallTreeNode<*>>,
                                afterFolding: List<CallTreeNode<*>>, group: FoldingNodesGroup<*>, renderer: CallUsageTreeCellRenderer) {
  /**
   * The nodes before and after the folding are both passed so the tree can replace the rows; the
   * path is then expanded to show the new children.
   */
  model.fireModelChanged(fromRoot, beforeFolding.toTypedArray(), afterFolding.toTypedArray())
  renderer.tree.expandPath(fromRoot)
  renderer.tree.repaint()
}

/** Shows the tree anew after many groups changed, keeping the rows open that were. */
internal fun applyManyGroupsChange(model: MainCallTreeUIModel, groups: List<FoldingNodesGroup<*>>, renderer: CallUsageTreeCellRenderer) {
  // Expansion and selection are taken before the whole model is reported changed and put back
  // after; taking them afterwards would capture the reset tree.
  val state = com.intellij.ide.util.treeView.TreeState.createOn(renderer.tree)
  model.fireModelChanged()
  state.applyTo(renderer.tree)
}

/** Copies the name of the picked call of a call tree. */
internal class CallTreeCopyProvider(private val selected: Any?, private val component: CallTreeComponent) : CopyProvider {
  /**
   * Anything that is not a call tree node, or a node without a call, gives null, which disables
   * copying.
   */
  @Suppress("UNCHECKED_CAST")
  private val call get() = (selected as? CallTreeNode<BaseCallStackElement>)?.data?.call

  override fun performCopy(dataContext: DataContext) {
    call?.let { CopyPasteManager.getInstance().setContents(StringSelection(component.nodeText(it))) }
  }

  override fun isCopyEnabled(dataContext: DataContext): Boolean = call != null
  /**
   * The item always stays in the menu, greyed out when there is nothing to copy.
   */
  override fun isCopyVisible(dataContext: DataContext): Boolean = true
}

/** Copies the name of the picked call of a flame graph. */
internal class FlameGraphCopyProvider(private val node: CallTreeNode<BaseCallStackElement>?, private val component: FlameGraphComponent)
  : CopyProvider {
  override fun performCopy(dataContext: DataContext) {
    // The flame graph copies the call's full name, while the call tree copies the text its
    // component shows.
    node?.data?.call?.let { CopyPasteManager.getInstance().setContents(StringSelection(it.fullName())) }
  }

  /**
   * A node without data, such as a root, cannot be copied.
   */
  override fun isCopyEnabled(dataContext: DataContext): Boolean = node?.data != null
  override fun isCopyVisible(dataContext: DataContext): Boolean = true
}

/** Hides the flame graph's tooltip when the tool windows change. */
internal class FlameGraphTooltipHider(private val panel: FlameGraphPanel<*>) : ToolWindowManagerListener {
  override fun stateChanged(toolWindowManager: com.intellij.openapi.wm.ToolWindowManager) {
    panel.tooltip?.hide()
  }
}

/**
 * The flame graph panel of a call-usage flame graph: it searches the calls by name and shows the folding of groups that
 * [groupingController] applies.
 */
internal class CallUsageFlameGraphPanel(
  private val component: FlameGraphComponent,
  project: Project,
  private val groupingController: GroupingController,
  componentId: ProfilerTabComponentNameWithId,
) : FlameGraphPanel<CallTreeNode<BaseCallStackElement>>(project, componentId) {
  init {
    groupingController.addGroupingListener(object : GroupingListener {
      override fun currentRoot(): MainCallTreeNode<*>? = model.root as? MainCallTreeNode<*>

      // Both kinds of change refold every node of the graph.
      override suspend fun oneGroupFoldingStateChanged(group: FoldingNodesGroup<*>) = refoldNodes()

      override suspend fun manyGroupsFoldingStateChanged(groups: List<FoldingNodesGroup<*>>) = refoldNodes()
    })
  }

  private suspend fun refoldNodes() {
    // Folding runs off the event thread on a copy of the node list; the repaint is posted to the
    // event thread only after it has finished.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) { nodes.toggleFold(model, nodes.toList()) }
    javax.swing.SwingUtilities.invokeLater { nodesChanged() }
  }
}
