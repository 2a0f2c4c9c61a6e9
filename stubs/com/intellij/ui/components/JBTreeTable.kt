// Stand-in for the host platform's tree table: a tree at the left and a table of the other columns at the right, row for row.
package com.intellij.ui.components

import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.treeStructure.Tree
import com.intellij.ui.treeStructure.treetable.TreeTableModel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.table.AbstractTableModel
import javax.swing.table.TableCellRenderer

/**
 * The tree table here is itself the split pane, while the host platform's tree table is a plain
 * component that holds its splitter.
 */
open class JBTreeTable(model: TreeTableModel) : OnePixelSplitter(false, 0.75f) {
  val tree: Tree = Tree(model)
  val table: JTable
  private val rows = Rows()

  @set:JvmName("assignModel")
  var model: TreeTableModel = model
    set(value) {
      field.removeTreeModelListener(rows)
      field = value
      value.setTree(tree)
      tree.model = value
      value.addTreeModelListener(rows)
      rows.fireTableStructureChanged()
    }

  init {
    tree.rowHeight = ROW_HEIGHT
    tree.showsRootHandles = true
    table = JTable(rows).apply {
      rowHeight = ROW_HEIGHT
      setShowGrid(false)
      selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
      tableHeader.reorderingAllowed = false
    }
    model.setTree(tree)
    model.addTreeModelListener(rows)
    tree.addTreeExpansionListener(rows)
    tree.addTreeSelectionListener {
      val row = tree.getRowForPath(it.newLeadSelectionPath)
      if (row >= 0 && row < table.rowCount) table.setRowSelectionInterval(row, row) else table.clearSelection()
    }
    table.selectionModel.addListSelectionListener {
      val row = table.selectedRow
      if (!it.valueIsAdjusting && row >= 0 && row != tree.leadSelectionRow) tree.setSelectionRow(row)
    }
    val treeScroll = JScrollPane(tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)
    val tableScroll = JScrollPane(table)
    // One vertical scroll bar moves both halves.
    tableScroll.verticalScrollBar.model = treeScroll.verticalScrollBar.model
    treeScroll.setColumnHeaderView(javax.swing.JLabel(" ").apply { preferredSize = table.tableHeader.preferredSize })
    firstComponent = treeScroll
    secondComponent = tableScroll
  }

  fun setModel(model: TreeTableModel) {
    this.model = model
  }

  fun setDefaultRenderer(columnClass: Class<*>, renderer: TableCellRenderer) = table.setDefaultRenderer(columnClass, renderer)

  private inner class Rows : AbstractTableModel(), TreeModelListener, TreeExpansionListener {
    override fun getRowCount(): Int = tree.rowCount
    override fun getColumnCount(): Int = (model.getColumnCount() - 1).coerceAtLeast(0)
    override fun getColumnName(column: Int): String = model.getColumnName(column + 1) ?: ""
    override fun getColumnClass(columnIndex: Int): Class<*> = model.getColumnClass(columnIndex + 1)
    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? =
      tree.getPathForRow(rowIndex)?.lastPathComponent?.let { model.getValueAt(it, columnIndex + 1) }

    private fun changed() = javax.swing.SwingUtilities.invokeLater {
      fireTableDataChanged()
      val row = tree.leadSelectionRow
      if (row >= 0 && row < table.rowCount) table.setRowSelectionInterval(row, row)
    }

    override fun treeNodesChanged(e: TreeModelEvent) = changed()
    override fun treeNodesInserted(e: TreeModelEvent) = changed()
    override fun treeNodesRemoved(e: TreeModelEvent) = changed()
    override fun treeStructureChanged(e: TreeModelEvent) = changed()
    override fun treeExpanded(event: TreeExpansionEvent) = changed()
    override fun treeCollapsed(event: TreeExpansionEvent) = changed()
  }

  companion object {
    private const val ROW_HEIGHT = 22
  }
}
