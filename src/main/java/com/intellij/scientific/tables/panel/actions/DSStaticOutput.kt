/*
 * Toolbar label shown for static (non-dynamic) tables. init configures it to show text and a help
 * tooltip from the bundle, and update keeps it disabled while setting visibility from the table's
 * retriever.
 */
package com.intellij.scientific.tables.panel.actions

import com.intellij.ide.HelpTooltip
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.scientific.tables.DSTableBundle
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY

class DSStaticOutput : DumbAwareAction(), ActionRemoteBehaviorSpecification.Frontend {
  init {
    this.templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
    val tooltip = HelpTooltip().setDescription(DSTableBundle.message("static.output.description"))
    templatePresentation.putClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP, tooltip)
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT
  override fun update(e: AnActionEvent) {
    e.presentation.setEnabled(false)
    // Visible only when isDynamicTable is false; a missing table, retriever or flag falls back to
    // false and hides the label.
    e.presentation.isVisible = e.getData(DS_TABLE_DATA_KEY)?.tableDataRetrieverFromDataSource?.isDynamicTable?.not() ?: false
  }

  override fun actionPerformed(e: AnActionEvent) {
    
  }
}
