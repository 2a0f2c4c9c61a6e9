// Stand-in for the host platform's tree-table model: a tree model whose nodes have column values.
package com.intellij.ui.treeStructure.treetable

import javax.swing.JTree
import javax.swing.tree.TreeModel

interface TreeTableModel : TreeModel {
  fun getColumnCount(): Int
  fun getColumnName(column: Int): String?
  fun getColumnClass(column: Int): Class<*> = Any::class.java
  fun getValueAt(node: Any?, column: Int): Any?
  fun isCellEditable(node: Any?, column: Int): Boolean = false
  fun setTree(tree: JTree?) = Unit
}
