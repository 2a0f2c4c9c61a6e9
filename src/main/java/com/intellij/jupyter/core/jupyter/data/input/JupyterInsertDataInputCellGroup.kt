/*
 * Builds the insert-data-cell menu anew each time it opens. Every contributor is asked for files,
 * only those the virtual file system finds are kept, and each becomes an insert-and-set-file
 * entry. The registered select-file action comes last.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.vfs.VirtualFileManager

/**
 * "Insert data cell" menu: one entry per table file the contributors offer, then "Attach File…".
 */
internal class JupyterInsertDataInputCellGroup : ActionGroup() {
  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    // Without an event or a project the menu is empty.
    val project = e?.project ?: return emptyArray()
    val files = JupyterDataInputValuesContributorExtensionPoint.EP_NAME.extensionList
      .flatMap { it.getFiles(project) }
      .mapNotNull { VirtualFileManager.getInstance().findFileByNioPath(it) }
    val selectFile = ActionManager.getInstance().getAction("NotebookSelectFileAndInsertDataInputCellAction")
    // If the select-file action is not registered it is simply left out of the menu.
    return (files.map { NotebookInsertDataInputCellAndSetFileAction(it) } + listOfNotNull(selectFile)).toTypedArray()
  }
}
