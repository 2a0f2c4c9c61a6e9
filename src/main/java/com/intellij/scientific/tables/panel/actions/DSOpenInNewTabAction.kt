/*
 * Opens the table from the action context in its own editor tab. update shows the action only
 * outside a DSTableFileEditor, only in DataSpell or for Kotlin dataframe and external tables, and
 * never when willUsePowerfulTable is true. actionPerformed reduces the table's retriever to a
 * DSTableDataRetrieverFromDataSourceImpl, looks up the tab name, and opens a DSTableVirtualFile
 * for it.
 */
package com.intellij.scientific.tables.panel.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.scientific.tables.DSTableDataManager
import com.intellij.scientific.tables.DSTableDataRetrieverFromDataSourceImpl
import com.intellij.scientific.tables.NestedTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.editor.DSTableFileEditor
import com.intellij.scientific.tables.editor.DSTableVirtualFile
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.util.PlatformUtils

class DSOpenInNewTabAction : DumbAwareAction(), ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    val table = e.getData(DS_TABLE_DATA_KEY)
    val fileEditor = e.getData(PlatformCoreDataKeys.FILE_EDITOR)
    val isDataSpell = PlatformUtils.isDataSpell()
    val kotlinTables = listOf(DSTableDataType.KOTLIN_DATAFRAME, DSTableDataType.EXTERNAL)
    val tableType = table?.tableDataRetrieverFromDataSource?.let { it.tableType }
    val isKotlinTables = tableType in kotlinTables
    // Hides the action when the current editor is itself a DSTableFileEditor.
    val isShouldBeEnabled =
      table != null && fileEditor !is DSTableFileEditor

    // willUsePowerfulTable is reached only when isShouldBeEnabled holds, so table is non-null
    // there. Example: a Kotlin dataframe outside DataSpell passes through isKotlinTables, and
    // willUsePowerfulTable returns false for it.
    e.presentation.setEnabledAndVisible(isShouldBeEnabled && (isDataSpell || isKotlinTables) && !table.willUsePowerfulTable())
  }

  override fun actionPerformed(e: AnActionEvent) {
    val table = e.getData(DS_TABLE_DATA_KEY) ?: return
    val project = e.project ?: return
    // Nested retrievers are reduced to a simple extractor; any other retriever type makes the
    // action do nothing.
    val tableDataRetriever = when (val v = table.tableDataRetrieverFromDataSource) {
      is NestedTableDataRetrieverFromDataSource -> v.asSimpleTableDataExtractor()
      is DSTableDataRetrieverFromDataSourceImpl -> v
      else -> return
    }

    val staticTableData = DSTableDataManager.getInstance(project).getStaticTableData(tableDataRetriever.dataId)
    // Falls back to "Out" when the data manager holds no static data for this dataId.
    val editorTabName = staticTableData?.editorTabName ?: "Out"

    val file = DSTableVirtualFile(editorTabName, project, tableDataRetriever)
    FileEditorManager.getInstance(project).openEditor(OpenFileDescriptor(project, file), true)
  }
}
