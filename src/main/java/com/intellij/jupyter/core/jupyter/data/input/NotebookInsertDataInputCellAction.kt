/*
 * update runs the steps of an InsertCellActionUpdater made by createActionUpdater; subclasses
 * derive from the base updater to add their own look. actionPerformed builds an empty data-input
 * cell text and, in one write command, inserts it after the primary selected cell. It then selects
 * the new cell and hands it to onCellInserted.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction

/**
 * Inserts an empty data-input cell after the selected cell and selects it; subclasses then fill it in
 * [onCellInserted], within the same command.
 */
internal open class NotebookInsertDataInputCellAction : DumbAwareAction() {
  /**
   * A new updater is built on every update call.
   */
  override fun update(e: AnActionEvent) = createActionUpdater().update(this, e)

  /** Enabled in notebook editors with a cell selection and data-input cells turned on; subclasses add their look. */
  open fun createActionUpdater(): InsertCellActionUpdater = InsertCellActionUpdater(listOf { _, event ->
    val editor = NotebookDataContext.getNotebookEditor(event.dataContext)
    // The selection model check matters because actionPerformed places the new cell relative to
    // the primary selected cell.
    event.presentation.isEnabledAndVisible =
      editor != null && editor.hasCellSelectionModelSupport && JupyterDataInputSettings.inputCellsEnabled(editor)
  })

  override fun actionPerformed(event: AnActionEvent) {
    val editor = NotebookDataContext.getNotebookEditor(event.dataContext) as? EditorImpl ?: return
    val project = editor.project ?: return
    val selectionModel = editor.getCellSelectionModel() ?: return
    // The cell text is built before the command starts. If the editor has no edit helper, nothing
    // happens.
    val cellText = NotebookCellLinesEditHelper.getOrNull(editor)?.makeCell("", NotebookCellLines.CellType.CODE, "data_input") ?: return
    // Insertion, selection and the subclass hook share one named command, so a single Undo takes
    // all of them back.
    WriteCommandAction.writeCommandAction(project).withName(templatePresentation.text).run<Throwable> {
      // insertAfter true targets ordinal + 1. With the primary cell at ordinal 2 of 5, the text
      // goes before interval 3 and interval 3 is returned. With the last cell at ordinal 4, the
      // text is appended after a newline. single() throws unless the text parsed into exactly one
      // cell.
      val interval = NotebookCellLinesDocumentUtils.insertCells(
        editor.document, NotebookCellLines.get(editor), cellText, selectionModel.primarySelectedCell.ordinal, true
      ).single()
      // Selecting the new cell makes it the target of the following edits and actions.
      selectionModel.selectSingleCell(interval)
      onCellInserted(editor, interval)
    }
  }

  /**
   * Runs inside the write command after the new cell is selected; the base action leaves the cell
   * empty.
   */
  open fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
  }

  /**
   * Both update and actionPerformed read editor state on the event dispatch thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.EDT
}

/** The update steps of an insert-cell action; [derive] adds steps that run after the inherited ones. */
class InsertCellActionUpdater(private val customizers: List<(AnAction, AnActionEvent) -> Unit>) {
  /**
   * The list is copied, so the original updater keeps its steps. New steps come after the
   * inherited ones and can therefore override what those set.
   */
  fun derive(block: Builder.() -> Unit): InsertCellActionUpdater = InsertCellActionUpdater(Builder(customizers.toMutableList()).apply(block).customizers)

  /**
   * Steps run in list order, and each one can overwrite the presentation changes of the steps
   * before it.
   */
  fun update(action: AnAction, event: AnActionEvent) = customizers.forEach { it(action, event) }

  /**
   * Collects the steps of derive on a mutable copy of the inherited list.
   */
  class Builder(internal val customizers: MutableList<(AnAction, AnActionEvent) -> Unit>) {
    fun addVisualCustomizer(customizer: (AnAction, AnActionEvent) -> Unit) {
      // The step is appended, so it runs after every step already in the list.
      customizers += customizer
    }
  }
}
