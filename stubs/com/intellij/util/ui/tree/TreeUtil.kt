// Stand-in for the host platform's tree helpers and tree-model base: expanding, selecting, visiting, and firing model events.
package com.intellij.util.ui.tree

import com.intellij.ui.tree.TreeVisitor
import com.intellij.util.containers.JBTreeTraverser
import java.util.concurrent.CompletableFuture
import javax.swing.JTree
import javax.swing.event.EventListenerList
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

object TreeUtil {
  /** Expands the rows down to [levels] levels below the root. */
  @JvmStatic
  fun expand(tree: JTree, levels: Int) {
    val root = tree.model?.root ?: return
    fun go(path: TreePath, level: Int) {
      if (level >= levels) return
      tree.expandPath(path)
      val node = path.lastPathComponent
      for (i in 0 until tree.model.getChildCount(node)) go(path.pathByAddingChild(tree.model.getChild(node, i)), level + 1)
    }
    go(TreePath(root), 0)
  }

  @JvmStatic
  fun expandAll(tree: JTree) = expand(tree, Int.MAX_VALUE)

  /**
   * Returns the last path component itself here, unlike the platform, which unwraps a tree node to
   * its user object.
   */
  @JvmStatic
  fun getLastUserObject(path: TreePath?): Any? = path?.lastPathComponent

  /**
   * The centered flag is ignored here, unlike the platform, which centres the path in the view
   * when it is true.
   */
  @JvmStatic
  fun scrollToVisible(tree: JTree, path: TreePath, centered: Boolean) {
    tree.makeVisible(path)
    tree.scrollPathToVisible(path)
  }

  /** Walks the model depth first and selects the first path [visitor] stops at. */
  @JvmStatic
  fun promiseSelect(tree: JTree, visitor: TreeVisitor): CompletableFuture<TreePath?> {
    val model = tree.model
    val root = model?.root ?: return CompletableFuture.completedFuture(null)
    val stack = ArrayDeque(listOf(TreePath(root)))
    while (stack.isNotEmpty()) {
      val path = stack.removeLast()
      // Only INTERRUPT and SKIP_CHILDREN are told apart here, so SKIP_SIBLINGS still visits the
      // children, and the walk runs at once instead of in the background.
      when (visitor.visit(path)) {
        TreeVisitor.Action.INTERRUPT -> {
          tree.selectionPath = path
          scrollToVisible(tree, path, true)
          return CompletableFuture.completedFuture(path)
        }
        TreeVisitor.Action.SKIP_CHILDREN -> continue
        else -> {
          val node = path.lastPathComponent
          for (i in model.getChildCount(node) - 1 downTo 0) stack.addLast(path.pathByAddingChild(model.getChild(node, i)))
        }
      }
    }
    return CompletableFuture.completedFuture(null)
  }

  /** The visible nodes of [tree], root first. */
  @JvmStatic
  fun treeTraverser(tree: JTree): JBTreeTraverser<Any> {
    val model: TreeModel = tree.model
    return JBTreeTraverser<Any> { node ->
      val path = pathTo(tree, node)
      if (path != null && !tree.isExpanded(path)) emptyList() else (0 until model.getChildCount(node)).map { model.getChild(node, it) }
    }.withRoot(model.root)
  }

  private fun pathTo(tree: JTree, node: Any): TreePath? =
    (0 until tree.rowCount).asSequence().mapNotNull { tree.getPathForRow(it) }.firstOrNull { it.lastPathComponent === node }
}

/** A tree model that keeps its listeners and fires their events. */
abstract class AbstractTreeModel : TreeModel {
  protected val listeners: EventListenerList = EventListenerList()

  override fun addTreeModelListener(l: TreeModelListener) = listeners.add(TreeModelListener::class.java, l)
  override fun removeTreeModelListener(l: TreeModelListener) = listeners.remove(TreeModelListener::class.java, l)
  override fun valueForPathChanged(path: TreePath?, newValue: Any?) = Unit

  private fun fire(action: (TreeModelListener) -> Unit) = listeners.getListeners(TreeModelListener::class.java).forEach(action)

  fun treeStructureChanged(path: TreePath?, indices: IntArray?, children: Array<Any?>?) =
    fire { it.treeStructureChanged(TreeModelEvent(this, path, indices, children)) }

  fun treeNodesChanged(path: TreePath?, indices: IntArray?, children: Array<Any?>?) =
    fire { it.treeNodesChanged(TreeModelEvent(this, path, indices, children)) }

  fun treeNodesInserted(path: TreePath?, indices: IntArray?, children: Array<Any?>?) =
    fire { it.treeNodesInserted(TreeModelEvent(this, path, indices, children)) }

  fun treeNodesRemoved(path: TreePath?, indices: IntArray?, children: Array<Any?>?) =
    fire { it.treeNodesRemoved(TreeModelEvent(this, path, indices, children)) }
}
