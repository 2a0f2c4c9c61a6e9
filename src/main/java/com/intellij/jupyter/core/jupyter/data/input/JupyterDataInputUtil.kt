/*
 * Turns a file path and a variable name into the code that reads that file. The first registered
 * drop handler that accepts both the notebook and the file's extension writes the code. It
 * receives a context carrying the notebook, extension, project, file, the reason for generating
 * and the variable name.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlin.io.path.extension

/**
 * variableName may be null when the cell has no variable yet.
 */
data class JupyterDataInputPathWithVariableName(val path: Path, val variableName: String?)

object JupyterDataInputUtil {
  /** The code that reads the file into the variable; empty when no handler reads such files in this notebook. */
  fun generateCell(
    notebookFile: BackedNotebookVirtualFile,
    project: Project,
    data: JupyterDataInputPathWithVariableName,
    generationContext: DataInputCodeGenerationContext,
  ): String {
    // The extension has no dot and keeps its case as on disk, so "sales.CSV" gives "CSV" and a
    // file without an extension gives an empty string; each handler decides what it accepts.
    val extension = data.path.extension
    // Handlers are tried in extension point order and the first match is used.
    val handler = TableDataFileDropHandler.findApplicable(notebookFile.notebook, extension) ?: return ""
    return handler.generateCellCode(
      TableDataFileDropHandlerContext(notebookFile, extension, project, data.path.toFile(), generationContext, dataframeName = data.variableName)
    )
  }
}
