package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Rewrites cells between their stored form and their form in the editor: [convertAfterLoading] runs on every
 * loaded notebook, [convertBeforeSave] on the copy that is written to disk.
 */
interface JupyterNotebookConverter {
  /**
   * Works in place on the model the editor will show.
   */
  fun convertAfterLoading(notebook: JupyterNotebook)

  /**
   * Gets a detached copy; changes here reach only the written file.
   */
  fun convertBeforeSave(notebookCopy: JupyterNotebook)

  companion object {
    val EP_NAME: ExtensionPointName<JupyterNotebookConverter> = ExtensionPointName.create("com.intellij.jupyter.notebookConverter")
  }
}
