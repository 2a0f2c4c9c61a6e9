package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.util.messages.Topic

/** Told of every cell the runner sent to the kernel, with the code sent and how it ended. */
fun interface JupyterExecutionListener {
  /**
   * `ordinal` is the cell's position when it was sent. `code` is the text sent, which for SQL and
   * data-input cells differs from the source.
   */
  fun cellExecuted(notebookFile: BackedNotebookVirtualFile, ordinal: Int, code: String, status: JupyterExecutionStatus)

  companion object {
    @JvmField
    val TOPIC: Topic<JupyterExecutionListener> = Topic.create("Jupyter cell executed", JupyterExecutionListener::class.java)
  }
}
