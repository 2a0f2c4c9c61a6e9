// Stand-in for the host notebook plug-in's Jupyter file type (.ipynb).
package com.intellij.notebooks.jupyter.core.jupyter

import com.intellij.openapi.fileTypes.FileType

object JupyterFileType : FileType {
  override val name: String = "Jupyter"
  override val defaultExtension: String = "ipynb"
}

fun FileType.isJupyterLanguage(): Boolean = this == JupyterFileType
