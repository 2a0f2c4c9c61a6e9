/*
 * Inserts a data-input cell already bound to one given file. After the inserted cell exists,
 * onCellInserted writes that file into it undoably. Each lookup step stops silently on null. The
 * menu entry shows the file name as its text and the file's parent directory as secondary text. It
 * is enabled only when the file's extension is in the supported set.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.utils.JupyterPathUtils
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

internal class NotebookInsertDataInputCellAndSetFileAction(private val file: VirtualFile) : NotebookInsertDataInputCellAction() {
  override fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
    super.onCellInserted(editor, interval)
    // Each of the notebook, the new cell, the project and the notebook's own file must resolve, or
    // the inserted cell keeps its default data-input settings.
    val notebookFile = editor.notebookFileOrNull?.notebookOrNull ?: return

    val cell = notebookFile.getCell(interval.ordinal) ?: return
    val project = editor.project ?: return
    val notebookPath = FileDocumentManager.getInstance().getFile(editor.document)?.toNioPath() ?: return
    setFileInfoUndoable(cell, file.toNioPath(), project, notebookPath, editor.document)
  }

  override fun createActionUpdater() = super.createActionUpdater().derive {
    addVisualCustomizer { _, event ->
      event.presentation.setText(file.name, false)
      event.presentation.icon = JupyterCoreIcons.ImportDataCell

      val dataContext = event.dataContext
      NotebookDataContext.getNotebookEditor(dataContext)?.takeIf { it.hasCellSelectionModelSupport }?.let { editor ->
        val project = editor.project
        if (project != null) {
          val path: String = JupyterPathUtils.getFileUserPresentableString(file.toNioPath(), project)
          // The secondary text is the parent of the user-facing path. For example,
          // "data/sales.csv" gives "data", and a bare "sales.csv" has no parent and gives an empty
          // string.
          val secondaryText = Path.of(path).parent?.toString() ?: ""
          event.presentation.putClientProperty(ActionUtil.SECONDARY_TEXT, secondaryText)
        }
      }
      event.presentation.isEnabled = JupyterAttachNewFileAction.SUPPORTED_EXTENSIONS.contains(file.extension)
    }
  }
}
