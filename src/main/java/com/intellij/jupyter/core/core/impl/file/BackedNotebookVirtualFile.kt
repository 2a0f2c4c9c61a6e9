package com.intellij.jupyter.core.core.impl.file

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookJson
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files

/**
 * A notebook file on disk together with the notebook model loaded from it. While an editor shows the notebook, the
 * model follows the editor's document.
 */
class BackedNotebookVirtualFile private constructor(val file: VirtualFile, private val model: JupyterNotebook) {
  /**
   * Always the model loaded in `load`.
   */
  val notebookOrNull: JupyterNotebook?
    get() = model

  val notebook: JupyterNotebook
    get() = notebookOrNull!!

  /** Writes the notebook, through the converters, back to its file. */
  fun save() {
    // Writes UTF-8 text through java.nio rather than the VirtualFile API. `toNioPath` needs a file
    // on the local file system.
    Files.writeString(file.toNioPath(), JupyterNotebookJson.write(notebook))
  }

  companion object {
    /**
     * Reads the whole file as UTF-8 and parses it before the object exists.
     */
    fun load(file: VirtualFile): BackedNotebookVirtualFile =
      BackedNotebookVirtualFile(file, JupyterNotebookJson.read(Files.readString(file.toNioPath())))
  }
}
