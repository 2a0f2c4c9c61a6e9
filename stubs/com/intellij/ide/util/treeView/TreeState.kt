// Stand-in for the host platform's saved tree state: the expanded and selected paths, put back by equal nodes.
package com.intellij.ide.util.treeView

import javax.swing.JTree
import javax.swing.tree.TreePath

class TreeState private constructor(private val expanded: List<TreePath>, private val selected: List<TreePath>) {
  fun applyTo(tree: JTree) {
    expanded.forEach { tree.expandPath(it) }
    if (selected.isNotEmpty()) tree.selectionPaths = selected.toTypedArray()
  }

  companion object {
    @JvmStatic
    @JvmOverloads
    fun createOn(tree: JTree, root: TreePath? = tree.model?.root?.let { TreePath(it) }): TreeState {
      val expanded = root?.let { tree.getExpandedDescendants(it)?.toList() }.orEmpty()
      return TreeState(expanded, tree.selectionPaths?.toList().orEmpty())
    }
  }
}
