/*
 * A serializable node of a nested column-name tree that the grid's hierarchical column model walks
 * through getChildren; getLeafsFullyQualifiedNames lists the dotted path from this node to each
 * leaf.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.ColumnHierarchyUtil
import com.intellij.database.datagrid.HierarchicalColumnsDataGridModel
import com.intellij.util.containers.JBTreeTraverser
import kotlinx.serialization.Serializable

@Serializable
data class ColumnTreeNode(val columnName: String, val idx: Int, val localIdx: Int,
                          val columnChildren: List<ColumnTreeNode>) :
  HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode {
  override fun getName(): String = columnName

  @Suppress("UNCHECKED_CAST")
  override fun getChildren(): List<HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode> =
    columnChildren as MutableList<HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode>

  fun getLeafsFullyQualifiedNames(dropRoot: Boolean = true) : List<String>{
    val traverser = JBTreeTraverser.from<ColumnTreeNode> { it.columnChildren }.withRoot(this)
    val pathsToLeafs = ColumnHierarchyUtil.getPathsToLeafColumns<ColumnTreeNode>(traverser)
    // Paths start at this node, so dropRoot drops its name: root df with child a holding x and y
    // gives a.x, a.y, or df.a.x, df.a.y when dropRoot is false.
    val namePaths = pathsToLeafs.map { path -> path.map { it.name }.toMutableList() }.map { if (dropRoot) it.drop(1) else it }
    return namePaths.map { it.joinToString(".") }
  }
}
