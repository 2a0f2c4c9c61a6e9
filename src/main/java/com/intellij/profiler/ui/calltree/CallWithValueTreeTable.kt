/*
 * Supplies the selected-frame data key and the tree table of the back-trace and merged-callee
 * views. The table starts with a model that has no root and no metric. Its model serves
 * `CallTreeNode` children as the tree column and a value column holding each node's share of the
 * root. The model ignores edits and listeners, so changes to the nodes are never reported to the
 * table. Context-menu actions go into one group, which is installed on the tree when the table is
 * built.
 */
package com.intellij.profiler.ui.calltree

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.ui.BaseCallStackElementRenderer
import com.intellij.profiler.ui.ProfilerTabComponentNameWithId
import com.intellij.profiler.ui.callusage.Percentage
import com.intellij.ui.PopupHandler
import com.intellij.ui.components.JBTreeTable
import com.intellij.ui.treeStructure.treetable.TreeTableModel
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreePath

/** The frame selected in a profiler view. */
val SELECTED_ELEMENT: DataKey<BaseCallStackElement> = DataKey.create("profiler.selected.element")

/** A call tree with a value column: each node's value and its share of the root's. */
class CallWithValueTreeTableModel(private val root: CallTreeNode<out BaseCallStackElement>?, private val metric: ValueMetric?) : TreeTableModel {
  override fun getRoot(): Any? = root
  // `parent` must be a `CallTreeNode`, or the cast throws.
  override fun getChild(parent: Any?, index: Int): Any = (parent as CallTreeNode<*>).children[index]
  override fun getChildCount(parent: Any?): Int = (parent as CallTreeNode<*>).children.size
  override fun isLeaf(node: Any?): Boolean = (node as CallTreeNode<*>).children.isEmpty()
  override fun valueForPathChanged(path: TreePath?, newValue: Any?) = Unit
  // Matches by equality and returns -1 when `child` is absent.
  override fun getIndexOfChild(parent: Any?, child: Any?): Int = (parent as CallTreeNode<*>).children.indexOf(child)
  // Listeners are not kept, so this model never reports changes.
  override fun addTreeModelListener(l: TreeModelListener?) = Unit
  override fun removeTreeModelListener(l: TreeModelListener?) = Unit

  override fun getColumnCount(): Int = 2
  // Column 1 takes the metric's name, which is null when no metric is given.
  override fun getColumnName(column: Int): String? = if (column == 0) profilerMessage("ui.method.list.method") else metric?.name
  override fun getValueAt(node: Any?, column: Int): Any? {
    // Column 0 returns the node itself, for the tree column's renderer.
    if (column == 0) return node
    val value = (node as? CallTreeNode<*>)?.data?.value ?: return null
    // The total is the root's own value or, if the root has no data, the sum of its children's
    // values. For example, children of 30 and 70 give 100, so a node worth 25 shows 0.25. A total
    // of zero or less gives 0.0.
    val total = root?.data?.value ?: root?.children?.sumOf { it.data?.value ?: 0L } ?: 0L
    return Percentage(if (total > 0) value.toDouble() / total else 0.0, value)
  }
}

/** The tree table of the back-trace and merged-callee views: frames named by [renderer], with their values. */
class CallWithValueTreeTable(
  val project: Project,
  private val renderer: BaseCallStackElementRenderer,
  val componentId: ProfilerTabComponentNameWithId
) : JBTreeTable(CallWithValueTreeTableModel(null, null)) {
  /**
   * Empty at first; `installAction` adds to this same group after the menu has been installed on
   * the tree.
   */
  private val popupGroup = DefaultActionGroup()

  init {
    PopupHandler.installPopupMenu(tree, popupGroup, "ProfilerCallTreePopup")
  }

  fun selectedItem(node: Any?): BaseCallStackElement? = (node as? CallTreeNode<*>)?.data?.call as? BaseCallStackElement

  fun getText(element: BaseCallStackElement): String = renderer.getText(element)

  /** Adds [action] to the table's context menu. */
  fun installAction(action: AnAction?) {
    // A null action is ignored.
    action?.let(popupGroup::add)
  }

  /**
   * Null when nothing is selected or the selected node carries no data.
   */
  fun selectedElement(): BaseCallStackElement? = selectedItem(tree.selectionPath?.lastPathComponent)
}
