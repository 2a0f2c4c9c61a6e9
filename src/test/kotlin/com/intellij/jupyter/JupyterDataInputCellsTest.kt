/*
 * Tests data-input cells in a Jupyter notebook opened through JupyterTestNotebooks. The first test
 * replaces the file chooser service with a stub that picks a.csv. It then runs the insert action
 * and checks the new cell, its selection, the toolbar popup's text and file list, and undo of a
 * file change. The second test appends data-input marker cells, sets their file or table metadata,
 * and runs the convert action on each selected cell. It then converts a code cell into a
 * data-input cell through NotebookCellConverter.
 */
package com.intellij.jupyter

import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.jupyter.data.input.InputCellFileAction
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputCellMetadata
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputSelectPopupAction
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputTableMetadata
import com.intellij.jupyter.core.jupyter.data.input.NotebookInsertDataInputCellAndSetFileAction
import com.intellij.jupyter.core.jupyter.data.input.dataInputMetadata
import com.intellij.jupyter.core.jupyter.data.input.dataInputTableMetadata
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.launcher.Host
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton

/** Picking the file or table of a data-input cell, and turning the cell into code or SQL. */
class JupyterDataInputCellsTest {
  @Test
  fun `a file picked in the chooser goes into a new data-input cell, and the picker lists project files and takes them back on undo`(@TempDir dir: Path) {
    // Cells are passed as JSON fragments joined with commas, giving a notebook of two code cells.
    val nb = JupyterTestNotebooks(dir, JupyterTestNotebooks.code("x = 1") + "," + JupyterTestNotebooks.code("y = 2"))
    val csv = Files.writeString(dir.resolve("a.csv"), "a\n1\n")
    val tsv = Files.writeString(dir.resolve("b.tsv"), "b\n2\n")
    val chosen = mutableListOf<FileChooserDescriptor>()
    // The stub chooser always returns a.csv and records the descriptor it was given, so the
    // descriptor's file filter can be checked afterwards.
    nb.project.application.registerService(FileChooserFactory::class.java, object : FileChooserFactory() {
      override fun choose(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?) =
        LocalFileSystem.getInstance().findFileByNioFile(csv).also { chosen.add(descriptor) }
    })

    val event = Host.runAction("NotebookSelectFileAndInsertDataInputCellAction", nb.dataContext())
    assertTrue(event.presentation.isEnabled)
    // The descriptor also accepts b.tsv, so the chooser offers more than the file that was picked.
    assertTrue(chosen.single().isFileSelectable(LocalFileSystem.getInstance().findFileByNioFile(tsv)!!))
    val notebook = nb.editor.notebookFile.notebook
    // The new data-input cell goes in after the first code cell and before the second.
    assertEquals(listOf(JupyterCellType.CODE, JupyterCellType.DATA_INPUT, JupyterCellType.CODE), notebook.cells.map { it.cellType })
    // The picked file is stored relative to the notebook's directory.
    assertEquals("a.csv", notebook.getCell(1).dataInputMetadata?.notebookRelativedFilePath)
    assertEquals(1, nb.editor.getCellSelectionModel()!!.primarySelectedCell.ordinal)

    val cell = notebook.getCell(1)
    // Builds the cell's file-picker toolbar action by hand and stores its created button in the
    // presentation under COMPONENT_KEY before calling update.
    val select = JupyterDataInputSelectPopupAction(nb.editor, cell)
    val presentation = select.templatePresentation.clone()
    // single() fails unless the custom component holds exactly one JButton.
    val button = select.createCustomComponent(presentation, "toolbar").components.filterIsInstance<JButton>().single()
    presentation.putClientProperty(CustomComponentAction.COMPONENT_KEY, button)
    val update = AnActionEvent(nb.dataContext(), presentation)
    select.update(update)
    // After update, the button text shows the cell's current file.
    assertEquals("a.csv", presentation.text)
    // The group offers one insert-and-set-file action per table file in the project, here a.csv
    // then b.tsv; each label is read by running that action's update on a clone of its template
    // presentation.
    val popupGroup = ActionManager.getInstance().getAction("JupyterInsertDataInputCellGroup")!!
    val offered = (popupGroup as com.intellij.openapi.actionSystem.ActionGroup).getChildren(update)
    assertEquals(listOf("a.csv", "b.tsv"), offered.filterIsInstance<NotebookInsertDataInputCellAndSetFileAction>().map {
      AnActionEvent(nb.dataContext(), it.templatePresentation.clone()).also(it::update).presentation.text
    })

    // A popup holding a single InputCellFileAction for b.tsv; choosing it sets the cell's file
    // with no variable name.
    val popup = JBPopupFactory.getInstance().createActionGroupPopup(null, com.intellij.openapi.actionSystem.DefaultActionGroup(
      InputCellFileAction(tsv, nb.editor, cell)), nb.dataContext(), null, true, null, -1, null, null)
    popup.choose(popup.actions.single())
    assertEquals(JupyterDataInputCellMetadata("b.tsv", null), cell.dataInputMetadata)
    // Undo restores a.csv, so the file change is recorded as an undoable command.
    UndoManager.getInstance(nb.project).undo()
    assertEquals("a.csv", cell.dataInputMetadata?.notebookRelativedFilePath)

    // With the file metadata removed and a table set, both the button text and its tooltip show
    // the table name.
    cell.dataInputMetadata = null
    cell.dataInputTableMetadata = JupyterDataInputTableMetadata("sales", null)
    select.update(update)
    assertEquals("sales", presentation.text)
    assertEquals("sales", presentation.getClientProperty(ActionUtil.TOOLTIP_TEXT))
  }

  @Test
  fun `a data-input cell turns into the code that reads its file, into an SQL cell for a table, and a code cell turns into a data-input cell`(@TempDir dir: Path) {
    val nb = JupyterTestNotebooks(dir, JupyterTestNotebooks.code("x = 1"))
    Files.writeString(dir.resolve("a.csv"), "a\n1\n")
    val document = nb.editor.document
    // Appends two empty data-input cells after the code cell, giving cells 1 and 2.
    document.insertString(document.textLength, "\n#%% data_input\n\n#%% data_input\n")
    val notebook = nb.editor.notebookFile.notebook
    notebook.getCell(1).dataInputMetadata = JupyterDataInputCellMetadata("a.csv", "df")
    notebook.getCell(2).dataInputTableMetadata = JupyterDataInputTableMetadata("orders", "db1")
    val lines = NotebookCellLines.get(nb.editor)
    val selection = nb.editor.getCellSelectionModel()!!

    selection.selectSingleCell(lines.intervals[0])
    // For a plain code cell the convert action is hidden.
    assertFalse(Host.runAction("JupyterConvertDataImportToCodeAction", nb.dataContext()).presentation.isVisible)
    selection.selectSingleCell(lines.intervals[1])
    // A cell with a file turns into a code cell whose source is the pandas read_csv code for its
    // file and variable, and it loses its data-input metadata.
    assertEquals("Convert to Code", Host.runAction("JupyterConvertDataImportToCodeAction", nb.dataContext()).presentation.text)
    assertEquals(JupyterCellType.CODE, notebook.getCell(1).cellType)
    assertEquals("import pandas as pd\n\ndf = pd.read_csv(\"a.csv\")\ndf", notebook.getCell(1).source)
    assertNull(notebook.getCell(1).dataInputMetadata)

    selection.selectSingleCell(lines.intervals[2])
    // A cell with a table turns into an SQL cell instead, and the action's text says so.
    assertEquals("Convert to SQL", Host.runAction("JupyterConvertDataImportToCodeAction", nb.dataContext()).presentation.text)
    assertEquals(JupyterCellType.SQL, notebook.getCell(2).cellType)

    selection.selectSingleCell(lines.intervals[0])
    // Converts the selected code cell 0 into a data-input cell, which gets the default metadata
    // and leaves the other cells' kinds alone.
    NotebookCellConverter.convertCells(nb.editor, lines, selection,
                                       JupyterLangData.getDataByJupyterCellType(nb.editor.notebookFile, JupyterCellType.DATA_INPUT)!!)
    assertEquals(JupyterCellType.DATA_INPUT, notebook.getCell(0).cellType)
    assertEquals(JupyterDataInputCellMetadata.default, notebook.getCell(0).dataInputMetadata)
    assertEquals(listOf(JupyterCellType.DATA_INPUT, JupyterCellType.CODE, JupyterCellType.SQL), notebook.cells.map { it.cellType })
  }
}
