/*
 * Shows a profiler call tree in a table for a model that yields either one tree or a pair of
 * trees, with a checkbox for switching between the pair. setDataAsync computes the model in the
 * background and assigns it to model. The model setter turns it into Trees through the subclass's
 * trees(), and update() rebuilds the table model and the checkbox. The checkbox listener swaps the
 * table between the two roots and keeps each tree's expansion state. update() clears those saved
 * states whenever new data arrives, so states never carry over between models.
 */
package com.intellij.profiler.ui

import com.intellij.ide.util.treeView.TreeState
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.profiler.actions.DefaultNavigateToSourceAction
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.statistics.FusAwareSpeedSearchListener
import com.intellij.profiler.statistics.FusAwareTreeExpansionListener
import com.intellij.profiler.ui.calltree.CallWithValueTreeTable
import com.intellij.profiler.ui.calltree.CallWithValueTreeTableModel
import com.intellij.profiler.ui.callusage.CallUsageTableCellRenderer
import com.intellij.ui.TreeSpeedSearch
import com.intellij.ui.components.JBCheckBox
import com.intellij.util.ui.StatusText

import java.awt.BorderLayout
import java.awt.event.ActionEvent
import java.awt.event.ActionListener

import javax.swing.JCheckBox
import javax.swing.tree.TreeCellRenderer
import javax.swing.tree.TreePath

abstract class OneOrTwoTreesPanel<Model>(
  project: Project,
  renderer: BaseCallStackElementRenderer,
  protected val metric: ValueMetric,
  componentId: ProfilerTabComponentNameWithId
) : AsyncPanelWithEmptyText<Model?>() {
  /**
   * Assigning a value equal to the current one does nothing, so the table and checkbox are not
   * reset. Assigning null clears the trees.
   */
  var model: Model? = null
    set(value) {
      if (value == field) return
      field = value
      // trees must be updated before update() runs, because the checkbox listener reads this field
      // at click time through its producer lambda.
      trees = value?.let(this::trees)
      update(trees)
    }

  private var trees: Trees? = null

  private val treeTable = CallWithValueTreeTable(project, renderer, componentId)
  private val checkbox: JBCheckBox

  init {
    treeTable.setDefaultRenderer(Object::class.java, CallUsageTableCellRenderer(metric))
    treeTable.tree.cellRenderer = treeRenderer(renderer)

    // Speed search matches on the element's display text. Nodes with no path component or no
    // selected element return null and never match.
    TreeSpeedSearch.installOn(treeTable.tree, false) {
      val lastPathComponent = it.lastPathComponent
      if (lastPathComponent != null) {
        val element: BaseCallStackElement? = treeTable.selectedItem(lastPathComponent)
        if (element != null) {
          return@installOn treeTable.getText(element)
        }
      }
      null
    }.addChangeListener(FusAwareSpeedSearchListener(project, componentId))

    DefaultNavigateToSourceAction.installOn(treeTable)
    ActionManager.getInstance().getAction("Profiler.OpenTreesInNewTabGroup").also(treeTable::installAction)
    treeTable.tree.addTreeExpansionListener(FusAwareTreeExpansionListener(project, componentId))
    applyDefaultBackground(treeTable)

    checkbox = JBCheckBox().apply {
      // The lambda reads trees when the box is clicked, not now. It gives null when the current
      // data is Trees.One or absent.
      addActionListener(CheckboxActionListenerWithTreeStateRestore(this@OneOrTwoTreesPanel.treeTable, metric) { trees as? Trees.Two })
    }
    initComponents()

    this@OneOrTwoTreesPanel.treeTable.tree.isRootVisible = true
  }

  private fun initComponents() {
    add(checkbox, BorderLayout.NORTH)
    add(treeTable, BorderLayout.CENTER)
  }

  fun setDataAsync(producer: (ProgressIndicator) -> Model?) {
    updateAsync { producer(it) }
      .andSchedule(40) {
        model = null
        treeTable.tree.emptyText.text = profilerMessage("ui.stub.extract.data")
      }
      .onSuccess {
        model = it
        treeTable.tree.emptyText.text = StatusText.getDefaultEmptyText()
      }
      .onError {
        // A cancelled computation keeps the existing empty text, so only real failures show the
        // failure message.
        if (it !is ProcessCanceledException) {
          treeTable.tree.emptyText.text = profilerMessage("ui.stub.extract.data.fail")
        }
      }
  }

  private fun update(data: Trees?) {
    // The unchecked checkbox always means the first tree, so a pair opens on first.
    val root: CallTreeNode<out BaseCallStackElement>? = when (data) {
      is Trees.One -> data.root
      is Trees.Two -> data.first
      null -> null
    }
    // With no data the tree is emptied and the checkbox is hidden.
    treeTable.setModel(CallWithValueTreeTableModel(root, metric))
    checkbox.isVisible = data is Trees.Two
    checkbox.text = (data as? Trees.Two)?.checkBoxText ?: ""
    // The box is unchecked to match the first tree being shown. Saved states belong to the old
    // trees, so they are dropped.
    checkbox.isSelected = false
    checkbox.actionListeners.forEach {
      if (it is CheckboxActionListenerWithTreeStateRestore) {
        it.resetTreeStates()
      }
    }
  }

  protected abstract fun treeRenderer(renderer: BaseCallStackElementRenderer): TreeCellRenderer
  protected abstract fun trees(model: Model): Trees

  // Switches between the two trees and keeps the expansion state of each one
  private class CheckboxActionListenerWithTreeStateRestore(
    val treeTable: CallWithValueTreeTable,
    val metric: ValueMetric,
    val producer: () -> Trees.Two?
  ) : ActionListener {
    private var stateWhenCheckboxUnselected: TreeState? = null
    private var stateWhenCheckboxSelected: TreeState? = null

    override fun actionPerformed(e: ActionEvent) {
      val data = producer()
      if (data != null) {
        val isCheckboxSelected = (e.source as JCheckBox).isSelected
        // The state is captured before the model swap, so it describes the tree still on screen.
        // For example, the user expands nodes in first and then ticks the box. That state is
        // stored as the unselected one, and second is shown with its own saved state, or as loaded
        // if none was saved.
        val currentTreeState = TreeState.createOn(treeTable.tree, TreePath(treeTable.model.root))
        if (isCheckboxSelected) {
          treeTable.setModel(CallWithValueTreeTableModel(data.second, metric))
          stateWhenCheckboxUnselected = currentTreeState
          stateWhenCheckboxSelected?.applyTo(treeTable.tree)
        }
        else {
          treeTable.setModel(CallWithValueTreeTableModel(data.first, metric))
          stateWhenCheckboxUnselected?.applyTo(treeTable.tree)
          stateWhenCheckboxSelected = currentTreeState
        }
      }
      else {
        // Without a pair there is nothing to switch to, so the tree is emptied and both saved
        // states are discarded.
        treeTable.tree.setModel(null)
        resetTreeStates()
      }
    }

    fun resetTreeStates() {
      stateWhenCheckboxUnselected = null
      stateWhenCheckboxSelected = null
    }
  }

  /**
   * One holds a single root. Two holds the roots shown with the checkbox unchecked and checked,
   * plus the checkbox label.
   */
  protected sealed class Trees {
    data class One(val root: CallTreeNode<out BaseCallStackElement>) : Trees()
    data class Two(
      val first: CallTreeNode<out BaseCallStackElement>,
      val second: CallTreeNode<out BaseCallStackElement>,
      @NlsContexts.Checkbox val checkBoxText: String
    ) : Trees()
  }
}
