/*
 * Shows the current table's dimensions as toolbar text on a button that stays disabled; update
 * reads the table from the action context and asks it for the text, using the table's data
 * retriever.
 */
package com.intellij.scientific.tables.panel.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY

class DSDimensionsWidget : DumbAwareAction(), ActionRemoteBehaviorSpecification.Frontend {

  init {
    // Makes the toolbar render the presentation text set in update, not just an icon.
    this.templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // Disabled before the early returns, so every path through update leaves the button disabled.
    e.presentation.setEnabled(false)
    val table = e.getData(DS_TABLE_DATA_KEY) ?: return
    val tableDataRetriever = table.tableDataRetrieverFromDataSource ?: return
    e.presentation.setText(table.getDimensionsText(tableDataRetriever))
  }

  override fun actionPerformed(e: AnActionEvent) {
    
  }
}
