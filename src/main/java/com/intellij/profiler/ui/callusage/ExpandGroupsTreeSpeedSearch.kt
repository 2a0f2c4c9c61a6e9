/*
 * Speed search for a profiler call tree table that can also look inside folded node groups.
 * Turning that option on or off unfolds or folds every group through the grouping controller and
 * drops the cached path lists. The list of all paths in the tree is cached per root, so repeated
 * searches reuse it. Selecting a match waits until grouping finishes, then selects the path on the
 * EDT and scrolls it into view.
 */
package com.intellij.profiler.ui.callusage

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.profiler.MainCallTreeNode
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.model.allNodesIterable
import com.intellij.profiler.ui.grouping.FoldingNodesGroup
import com.intellij.profiler.ui.grouping.GroupingCommand
import com.intellij.profiler.ui.grouping.GroupingController
import com.intellij.ui.TreeSpeedSearchInsideCollapsedNodes
import com.intellij.ui.components.JBTreeTable
import com.intellij.util.containers.JBIterable
import com.intellij.util.ui.tree.TreeUtil
import java.time.Duration
import javax.swing.JTree
import javax.swing.tree.TreePath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExpandGroupsTreeSpeedSearch(
  private val groupingController: GroupingController,
  private val treeTable: JBTreeTable,
  toString: (TreePath) -> String,
) : TreeSpeedSearchInsideCollapsedNodes(
  treeTable.tree,
  true,
  commonProfilerMessage("ui.search.inside.collapsed.groups"),
  toString
), Disposable {

  /**
   * Holds the last value passed to setCanExpand and is read back by canExpand.
   */
  private var expandAllGroups: Boolean = false

  // Paths of the whole tree per root, kept for a minute after they were computed
  private val pathIterators: Cache<MainCallTreeNode<*>, JBIterable<TreePath>> = Caffeine.newBuilder().expireAfterWrite(Duration.ofMinutes(1)).build()

  init {
    setupListeners()
  }

  private val currentRoot: MainCallTreeNode<*>? get() = (treeTable.model as? MainCallTreeUIModel)?.callTree as? MainCallTreeNode<*>

  /**
   * If the model has no MainCallTreeNode root, nothing is cached and the paths are computed again
   * on each call.
   */
  override fun allPaths() = currentRoot?.let { pathIterators.get(it) { super.allPaths() } } ?: super.allPaths()

  override fun selectElement(element: Any?, selectedText: String?) {
    val path = element as? TreePath ?: return
    // Deferred so the path is selected only after pending fold or unfold commands have reshaped
    // the tree.
    groupingController.invokeAfterGroupingFinished {
      withContext(Dispatchers.EDT) {
        doSelectElement(path, selectedText)
      }
    }
  }

  private fun doSelectElement(path: TreePath, selectedText: String?) {
    super.selectElement(path, selectedText)
    TreeUtil.scrollToVisible(component as JTree, path, true)
  }

  protected fun canExpand(): Boolean = expandAllGroups

  override fun setCanExpand(canExpand: Boolean) {
    super.setCanExpand(canExpand)
    expandAllGroups = canExpand
    currentRoot?.let {
      it.allNodesIterable()?.filterIsInstance<FoldingNodesGroup<*>>()?.let { allGroups ->
        groupingController.execute(if (canExpand) GroupingCommand.UnfoldAll(allGroups) else GroupingCommand.FoldAll(allGroups))
        // The cached paths were built for the previous folding state, so they are discarded.
        pathIterators.invalidateAll()
      }
    }
  }

  override fun dispose() {
    pathIterators.cleanUp()
  }
}
