package com.intellij.jupyter.core.editor.handlers

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Knows how a notebook of some language reads table data files of some extensions, and writes that code.
 */
interface TableDataFileDropHandler {
  val nameSuggester: DataframeNameSuggester

  /**
   * `fileExtension` comes without the dot and keeps its case.
   */
  fun isApplicable(notebook: JupyterNotebook, fileExtension: String): Boolean

  fun generateCellCode(context: TableDataFileDropHandlerContext): String

  companion object {
    val EP_NAME: ExtensionPointName<TableDataFileDropHandler> = ExtensionPointName.create("com.intellij.jupyter.tableDataFileDropHandler")

    /**
     * The first registered handler that accepts wins, so registration order decides between
     * overlapping handlers. Returns null when none accepts.
     */
    fun findApplicable(notebook: JupyterNotebook, fileExtension: String): TableDataFileDropHandler? =
      EP_NAME.extensionList.firstOrNull { it.isApplicable(notebook, fileExtension) }
  }
}

/** Turns a base name into a variable name the notebook language accepts. */
fun interface DataframeNameSuggester {
  fun createDataframeName(project: Project, baseName: String): String
}
