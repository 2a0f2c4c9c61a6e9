package com.intellij.profiler.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.AllThreadsMerged
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.RichCallTreeModel
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.model.rootNodeOfThisTree
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor
import com.intellij.profiler.ui.callusage.SELECTED_CALL_USAGE
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.tabs.TabInfo
import java.awt.Color
import java.awt.FlowLayout
import java.awt.event.InputEvent
import java.awt.event.HierarchyEvent
import java.awt.event.MouseEvent
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.UIManager
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** A view tab of the profiler: its id for the usage log and its title. */
interface ProfilerTabComponentNameWithId {
  val id: String
  val title: String

  /** The name the usage log gets in place of the dump's own, which may tell of the user's code. */
  fun getDumpName(project: Project): String = id
}

/** The views every dump tab has; a tab opened on a sub-tree has its own ids. */
enum class CommonProfilerTabNameWithId(override val id: String, private val titleKey: String) : ProfilerTabComponentNameWithId {
  /**
   * The ids go to the usage log, so renaming one changes what is logged. The SUB_ entries share
   * title keys with the plain ones but have their own ids, so the log tells sub-tree tabs apart.
   */
  FLAME_GRAPH("FlameGraph", "ui.flame.graph"),
  CALL_TREE("CallTree", "ui.call.tree"),
  METHOD_LIST("MethodList", "ui.method.list"),
  BACK_TRACES("BackTraces", "ui.backtrace.view.title"),
  MERGED_CALLEES("MergedCallees", "ui.merged.calls.view.title"),
  SUB_FLAME_GRAPH("SubTreeFlameGraph", "ui.flame.graph"),
  SUB_CALL_TREE("SubTreeCallTree", "ui.call.tree"),
  SUB_METHOD_LIST("SubTreeMethodList", "ui.method.list"),
  SUB_BACK_TRACES("SubTreeBackTraces", "ui.backtrace.view.title"),
  SUB_MERGED_CALLEES("SubTreeMergedCallees", "ui.merged.calls.view.title"),
  TIMELINE("Timeline", "ui.timeline");

  /**
   * The title is looked up on each read, not stored with the constant.
   */
  override val title: String get() = profilerMessage(titleKey)

  companion object {
    // Views inside a sub-tree tab log under the SUB_ id of the same view.
    fun getFlameGraph(isSubComponent: Boolean) = if (isSubComponent) SUB_FLAME_GRAPH else FLAME_GRAPH
    fun getCallTree(isSubComponent: Boolean) = if (isSubComponent) SUB_CALL_TREE else CALL_TREE
    fun getMethodList(isSubComponent: Boolean) = if (isSubComponent) SUB_METHOD_LIST else METHOD_LIST
    fun getBackTraces(isSubComponent: Boolean) = if (isSubComponent) SUB_BACK_TRACES else BACK_TRACES
    fun getMergedCallees(isSubComponent: Boolean) = if (isSubComponent) SUB_MERGED_CALLEES else MERGED_CALLEES
  }
}

/** The view the user works in, for the usage log of actions. */
@JvmField
val SELECTED_TAB_COMPONENT_ID: DataKey<ProfilerTabComponentNameWithId> = DataKey.create("profiler.selected.tab.component.id")

/** A tab and the id it is logged under. */
class TabHolder(val tab: TabInfo, val data: ProfilerTabComponentNameWithId) {
  init {
    // The tab is titled by what it shows.
    tab.setText(data.title)
  }
}

/** The views of one dump: they open further tabs, on sub-trees of the data they show. */
interface ProfilerTabsManager {
  val project: Project
  val isSubComponent: Boolean
  val callStackElementRenderer: BaseCallStackElementRenderer
  val metric: ValueMetric
  val richCallModel: Map<ThreadInfo, RichCallTreeModel<BaseCallStackElement>>

  /** The outermost views, whose tabs take the new ones. */
  val rootTabsManager: ProfilerTabsManager

  fun createSubComponent(collapseRecursionByDefault: Boolean,
                         dataBuilder: () -> Map<ThreadInfo, RichCallTreeModel<BaseCallStackElement>>): ProfilerTabsManager

  fun addTab(tab: TabInfo, isClosable: Boolean = true, select: Boolean = true, openTree: Boolean = false)

  fun addTab(tabHolder: TabHolder, isClosable: Boolean = true, select: Boolean = true, openTree: Boolean = false)

  companion object {
    @JvmField
    val KEY: DataKey<ProfilerTabsManager> = DataKey.create("profiler.tabs.manager")
  }
}

/**
 * Opens the sub-tree under [node] in a new tab of the outermost views: the thread whose tree holds the node gives its
 * sub-tree; [collapseRecursion] folds the recursion in the new views.
 */
fun addFocusOnSubTreeTab(manager: ProfilerTabsManager, node: CallTreeNode<BaseCallStackElement>, collapseRecursion: Boolean) {
  // A node without data, such as a root, takes the call tree's title.
  val title = node.data?.call?.let { manager.callStackElementRenderer.getText(it) } ?: profilerMessage("ui.call.tree")
  addTransformedTreeTab(manager, node, collapseRecursion, title) { subTree(node) }
}

/**
 * Opens what [transform] makes of the model of the thread whose tree holds [node] in a new tab of the outermost views,
 * titled [title]; no tree when the transformation gives none.
 */
fun addTransformedTreeTab(manager: ProfilerTabsManager, node: CallTreeNode<BaseCallStackElement>, collapseRecursion: Boolean, title: String,
                          transform: RichCallTreeModel<BaseCallStackElement>.() -> RichCallTreeModel<BaseCallStackElement>?) {
  val models = manager.richCallModel
  // The root tells which thread's model the node came from.
  val root = node.rootNodeOfThisTree()
  val sub = manager.createSubComponent(collapseRecursion) {
    // The root is matched by reference against each model's tree. A node found in none of them
    // falls back to AllThreadsMerged. This runs only when the new views build their data.
    val thread = models.entries.firstOrNull { it.value.callTree === root }?.key ?: AllThreadsMerged
    // A missing model, or a transformation that gives null, yields an empty map, so the new views
    // show no tree.
    models[thread]?.transform()?.let { mapOf(thread to it) }.orEmpty()
  }
  // The manager from createSubComponent is the tab's content, so it has to be a JComponent or this
  // cast throws. The tab goes to the outermost views, so tabs opened from sub-trees are not
  // nested.
  manager.rootTabsManager.addTab(TabInfo(sub as JComponent).setText(title), isClosable = true, select = true, openTree = true)
}

/** Opens, in a new tab, what one of the model's transformations makes of the node picked in a view. */
abstract class TransformTreeAction : DumbAwareAction() {
  protected abstract fun open(manager: ProfilerTabsManager, node: CallTreeNode<BaseCallStackElement>, call: BaseCallStackElement)

  override fun update(e: AnActionEvent) {
    // The action is enabled only for a picked node that has data, with a manager in context.
    // actionPerformed checks both again.
    e.presentation.isEnabled = e.getData(SELECTED_CALL_USAGE)?.data != null && e.getData(ProfilerTabsManager.KEY) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val node = e.getData(SELECTED_CALL_USAGE) ?: return
    val call = node.data?.call ?: return
    // A missing manager ends the action quietly, like a missing node or call.
    open(e.getData(ProfilerTabsManager.KEY) ?: return, node, call)
  }

  /**
   * update reads the current selection from the data context, so it runs on the Swing thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  /**
   * The message of [key] gets the frame's rendered name as its argument.
   */
  protected fun ProfilerTabsManager.title(key: String, call: BaseCallStackElement): String =
    profilerMessage(key, callStackElementRenderer.getText(call))
}

class FocusOnSubTreeAction : TransformTreeAction() {
  override fun open(manager: ProfilerTabsManager, node: CallTreeNode<BaseCallStackElement>, call: BaseCallStackElement) =
    addFocusOnSubTreeTab(manager, node, false)
}

class FocusOnCallAction : TransformTreeAction() {
  override fun open(manager: ProfilerTabsManager, node: CallTreeNode<BaseCallStackElement>, call: BaseCallStackElement) =
    addTransformedTreeTab(manager, node, false, manager.title("ui.tab.focus.call", call)) { focusOnCall(call) }
}

class ExcludeSubTreeAction : TransformTreeAction() {
  override fun open(manager: ProfilerTabsManager, node: CallTreeNode<BaseCallStackElement>, call: BaseCallStackElement) =
    addTransformedTreeTab(manager, node, false, manager.title("ui.tab.exclude.subtree", call)) { excludeSubTree(node) }
}

class ExcludeCallAction : TransformTreeAction() {
  override fun open(manager: ProfilerTabsManager, node: CallTreeNode<BaseCallStackElement>, call: BaseCallStackElement) =
    addTransformedTreeTab(manager, node, false, manager.title("ui.tab.exclude.call", call)) { excludeCall(call) }
}

/** The text of the action, or of the check box, that folds [recursionCount] recursive calls. */
fun collapseRecursionCallsActionText(recursionCount: Int): String = profilerMessage("ui.collapse.recursion.calls", recursionCount)

/** The usage-log entry of picking [thread] in a thread list. */
fun getSelectThreadActionDescriptor(thread: ThreadInfo): SnapshotActionFusDescriptor =
  if (thread is AllThreadsMerged) SnapshotActionFusDescriptor.THREAD_LIST_ATM else SnapshotActionFusDescriptor.THREAD_LIST_CUSTOM_THREAD

/**
 * One scope per project. The entry is removed when the project is disposed, so the map does not
 * keep closed projects.
 */
private val profilerScopes = java.util.concurrent.ConcurrentHashMap<Project, CoroutineScope>()

/** The scope of the profiler views of [project]; it ends with the project. */
fun Project.profilerUiScope(): CoroutineScope = profilerScopes.getOrPut(this) {
  // SupervisorJob keeps one failing coroutine from cancelling the others in the scope.
  // Dispatchers.Default keeps the work off the Swing thread.
  CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope ->
    com.intellij.openapi.util.Disposer.register(this) {
      profilerScopes.remove(this)
      // Cancelling the job ends every coroutine still running in the scope.
      scope.coroutineContext[kotlinx.coroutines.Job]?.cancel()
    }
  }
}

/**
 * Without this name, both functions would compile to the same static profilerUiScope(Project)
 * method on the JVM.
 */
@JvmName("profilerUiScopeOf")
fun profilerUiScope(project: Project): CoroutineScope = project.profilerUiScope()

/** The background of the views' lists and trees. */
@JvmField
val BACKGROUND: Color = UIManager.getColor("Tree.background") ?: Color.WHITE

/** Gives [component] the views' background. */
fun applyDefaultBackground(component: JComponent) {
  component.background = BACKGROUND
  // The walk goes through all nested JComponents. Children that are not JComponents are skipped,
  // along with their own children.
  component.components.filterIsInstance<JComponent>().forEach { applyDefaultBackground(it) }
}

/** Ctrl (Cmd on macOS) held: a drag or a wheel turn zooms. */
fun MouseEvent.isZoomKeyDown(): Boolean =
  if (com.intellij.openapi.util.SystemInfo.isMac) modifiersEx and InputEvent.META_DOWN_MASK != 0 else modifiersEx and InputEvent.CTRL_DOWN_MASK != 0

/** The width the metrics column of a call tree needs: "100.0%", or a signed difference in a diff, in the labels' font it is painted in. */
fun metricsStringWidth(tree: JTree, withPercent: Boolean, isDiff: Boolean): Int {
  // "+100.0%" is the widest text the column shows in a diff, "100.0%" the widest otherwise.
  val sample = if (isDiff) "+100.0%" else if (withPercent) "100.0%" else "100.0"
  // If the look and feel has no label font, the tree's own font is used.
  return tree.getFontMetrics(UIManager.getFont("Label.font") ?: tree.font).stringWidth(sample)
}

/** "12.5%"; a [value] under [threshold] shows as "<threshold%"; [showSign] puts "+" before gains. */
fun fractionToString(value: Double, threshold: Double = 0.001, showSign: Boolean = false): String {
  // For example, 0.125 becomes 12.5.
  val percent = value * 100
  // Values too small to show are replaced: 0.0004 with the default threshold becomes "<0.1%".
  // Negative ones such as -0.0004 give the same text with no sign. Zero still prints "0.0%", and a
  // threshold of 0 turns this off.
  if (threshold > 0 && kotlin.math.abs(value) < threshold && value != 0.0) {
    return "<" + String.format(java.util.Locale.ROOT, "%.1f%%", threshold * 100)
  }
  // Locale.ROOT keeps the dot as the decimal sign whatever the user's locale is.
  val text = String.format(java.util.Locale.ROOT, "%.1f%%", percent)
  // Only gains get "+". Losses keep the "-" from the format, and zero has no sign.
  return if (showSign && value > 0) "+$text" else text
}

/** Expands a single child in a row when its parent is expanded, and tells [delegate] of expansions. */
class CascadeExpansion(private val delegate: TreeExpansionListener) : TreeExpansionListener {
  override fun treeExpanded(event: TreeExpansionEvent) {
    delegate.treeExpanded(event)
    val tree = event.source as? JTree ?: return
    var path = event.path
    // This follows a chain: each node that has exactly one child gets that child expanded, until a
    // leaf or a node with several children.
    while (tree.model.getChildCount(path.lastPathComponent) == 1) {
      path = path.pathByAddingChild(tree.model.getChild(path.lastPathComponent, 0))
      tree.expandPath(path)
    }
  }

  override fun treeCollapsed(event: TreeExpansionEvent) = delegate.treeCollapsed(event)
}

/** A label and a combo box that picks one of [items]; [render] writes an item, [getter] and [setter] read and set the pick. */
class LabeledComboBox<T>(
  items: List<T>,
  label: String,
  render: SimpleColoredComponent.(T) -> Unit,
  getter: () -> T,
  setter: (T) -> Unit,
) : JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)) {
  val comboBox: JComboBox<T> = JComboBox<T>().apply {
    // The items are added before the action listener exists. So the selection that addItem makes
    // on an empty box never reaches [setter].
    items.forEach { addItem(it) }
    selectedItem = getter()
    renderer = object : ColoredListCellRenderer<T>() {
      override fun customizeCellRenderer(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean) {
        // A null value, as in an empty box, leaves the cell blank.
        if (value != null) render(value)
      }
    }
    // selectedItem is untyped, but the box only ever holds items of T.
    @Suppress("UNCHECKED_CAST")
    addActionListener { (selectedItem as T?)?.let(setter) }
    // Another box may have changed the pick while this one was hidden.
    addHierarchyListener { if (it.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L && isShowing) selectedItem = getter() }
  }

  init {
    // The panel is transparent so the background of its container shows around the label.
    isOpaque = false
    add(JLabel(label))
    add(comboBox)
  }
}

/** A small button that opens or closes an event's content beside a timeline. */
class ExpandEventContentButton(text: String, icon: javax.swing.Icon) : javax.swing.JButton(text, icon) {
  init {
    // A click does not take the focus away from the timeline.
    isFocusable = false
    // The text goes before the icon.
    horizontalTextPosition = LEADING
  }
}

/** The value of a node; a root without data counts its children's values. */
fun valueOrSumOfChildrenValues(node: CallTreeNode<*>): Long = node.data?.value ?: node.children.sumOf { it.data?.value ?: 0L }
