/*
 * Converts DATA_INPUT cells to code cells on save and back on load. On save, a cell with table
 * metadata becomes "%%sql" on its own line, followed by a commented SELECT of the table name if
 * one is stored, or otherwise by the cell's own source. Any other DATA_INPUT cell gets the code
 * that the table-data handler for its file extension generates from the stored variable name and
 * path. On load, the SQL form is recognised by its prefix, and the generated form is recognised by
 * regenerating it and comparing.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookConverter
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Converts DATA_INPUT-cells to code cells before saving and restores them after loading.
 *
 * After loading, a code cell whose source is exactly the code generated from its [JupyterDataInputCellMetadata]
 * becomes a DATA_INPUT-cell. If not, the metadata is removed from the cell.
 */
@ApiStatus.Internal
class JupyterDataInputNotebookConverter : JupyterNotebookConverter {
  override fun convertAfterLoading(notebook: JupyterNotebook) {
    for (cell in notebook.computeCells()) {
      if (cell.cellType == JupyterCellType.CODE) {
        val hasTable = cell.hasTableMetadata
        // startsWith also accepts any first line that merely begins with the prefix; only that
        // first line is dropped, so "%%sql\n# SELECT * FROM t" becomes "# SELECT * FROM t".
        if (hasTable && cell.source.startsWith(SQL_SOURCE_PREFIX)) {
          cell.cellType = JupyterCellType.DATA_INPUT
          cell.source = cell.source.split("\n").drop(1).joinToString("\n")
        }
        else {
          val metadata = cell.dataInputMetadata ?: continue
          val generatedCode = generateSourceByMetadata(notebook, metadata, DataInputCodeGenerationContext.AFTER_LOADING)
          // A cell with no generatable code counts as a match only if its source is empty. The
          // source is cleared because it is generated again on save.
          if ((generatedCode == null && cell.source == "") || generatedCode == cell.source) {
            cell.cellType = JupyterCellType.DATA_INPUT
            cell.source = ""
          }
          else {
            cell.dataInputMetadata = null
          }
        }
      }
    }
  }

  override fun convertBeforeSave(notebookCopy: JupyterNotebook) {
    for (cell in notebookCopy.computeCells()) {
      if (cell.cellType == JupyterCellType.DATA_INPUT) { // Always replace type, even when there is no metadata
        cell.cellType = JupyterCellType.CODE

        if (cell.hasTableMetadata) {
          val tableName = cell.dataInputTableMetadata?.tableName
          cell.source = if (tableName != null) {
            "$SQL_SOURCE_PREFIX\n# SELECT * FROM $tableName"
          }
          else {
            "$SQL_SOURCE_PREFIX\n${cell.source}"

          }
        }
        else {
          // Missing metadata is replaced by the default and written back to the cell, so the saved
          // cell carries metadata.
          val metadata = cell.dataInputMetadata ?: JupyterDataInputCellMetadata.default.also {
            cell.dataInputMetadata = it
          }
          // The source is saved as empty when no code can be generated.
          cell.source = generateSourceByMetadata(notebookCopy, metadata, DataInputCodeGenerationContext.BEFORE_SAVE) ?: ""
        }
      }
    }
  }

  /**
   * Returns null when the variable name or path is missing, or when no handler accepts the
   * extension.
   */
  private fun generateSourceByMetadata(
    notebook: JupyterNotebook,
    metadata: JupyterDataInputCellMetadata,
    generationContext: DataInputCodeGenerationContext,
  ): String? {
    val dataframeVar = metadata.variableName ?: return null
    val filePath = metadata.notebookRelativedFilePath ?: return null
    // The extension is the text after the last dot, or "" if there is none: "data/sales.csv" gives
    // "csv".
    val fileExtension = filePath.substringAfterLast('.', "")
    val dropHandler = TableDataFileDropHandler.findApplicable(notebook, fileExtension) ?: return null
    return dropHandler.generateCellCode(
      TableDataFileDropHandlerContext(
        filePath,
        fileExtension,
        null,
        generationContext,
        0,
        dataframeName = dataframeVar,
      )
    )
  }

  companion object {
    const val SQL_SOURCE_PREFIX = "%%sql"
  }
}
