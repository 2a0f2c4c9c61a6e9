/*
 * Shows a data-input cell's variable name as toolbar text and renames it through an input dialog.
 * The name is read from and written to cell metadata only through JupyterDataInputVariableName,
 * which also rejects names the notebook language does not accept.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil

/**
 * Toolbar entry of a data-input cell that shows its variable and asks for a new name when clicked.
 */
internal class JupyterDataInputVariablePopup(
  private val editor: Editor,
  private val variableName: JupyterDataInputVariableName,
  private val nameGenerator: (JupyterCell) -> String,
) : DumbAwareAction() {
  init {
    // The action is created without an icon, so the toolbar has to show its text, which is the
    // variable name.
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }

  override fun update(e: AnActionEvent) {
    // The name is read on every update, so the label follows renames and metadata changes made
    // anywhere else.
    val name = variableName.value
    e.presentation.text = if (name == null) JupyterBundle.message("jupyter.data.input.toolbar.variable.none")
    else StringUtil.escapeMnemonics(name)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = editor.project ?: return
    val cell = variableName.cell
    // The dialog starts with the current name or, when there is none, with the generated one, for
    // example "df_sales" for a cell reading data/sales.csv. Cancelling returns null and ends the
    // action here.
    val newName = Messages.showInputDialog(project, JupyterBundle.message("jupyter.data.input.toolbar.variable.rename"),
                                           JupyterBundle.message("jupyter.data.input.toolbar.variable"), null,
                                           variableName.value ?: nameGenerator(cell), null) ?: return
    // Surrounding spaces are trimmed before the check. A name Python rejects, such as "1x", makes
    // rename return false, and that result is dropped without a message.
    variableName.rename(newName.trim())
  }

  /**
   * update and actionPerformed run on the event dispatch thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.EDT
}
