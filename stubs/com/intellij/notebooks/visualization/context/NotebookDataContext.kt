// Stand-in for the host notebook editor's data-context helpers: the notebook editor and its selected cell.
package com.intellij.notebooks.visualization.context

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor

object NotebookDataContext {
  /** The editor of the context when it shows a notebook. */
  fun getNotebookEditor(dataContext: DataContext): Editor? =
    dataContext.getData(CommonDataKeys.EDITOR)?.takeIf { it.getCellSelectionModel() != null }

  fun getSelectedCellInterval(dataContext: DataContext): NotebookCellLines.Interval? =
    getNotebookEditor(dataContext)?.getCellSelectionModel()?.primarySelectedCell
}
