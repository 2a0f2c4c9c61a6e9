/*
 * Opens the help topic on working with tables, and hides itself for Kotlin dataframe and external
 * tables.
 */
package com.intellij.scientific.tables.panel.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.help.HelpManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY

class DataViewOpenTableDocumentationAction : DumbAwareAction(), ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT
  override fun update(e: AnActionEvent) {
    val kotlinTables = listOf(DSTableDataType.KOTLIN_DATAFRAME, DSTableDataType.EXTERNAL)
    val table = e.getData(DS_TABLE_DATA_KEY)
    val tableType = table?.tableDataRetrieverFromDataSource?.let { it.tableType }
    // With no table or retriever, tableType is null, which is not in the list, so the action stays
    // visible.
    val isKotlinTables = tableType in kotlinTables
    e.presentation.isVisible = !isKotlinTables
  }

  override fun actionPerformed(e: AnActionEvent) {
    HelpManager.getInstance().invokeHelp("how.to.work.with.tables")
  }
}
