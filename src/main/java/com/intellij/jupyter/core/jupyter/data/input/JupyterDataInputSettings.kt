package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.editor.isJupyterInitialized
import com.intellij.openapi.editor.Editor

object JupyterDataInputSettings {
  /** Data-input cells exist in initialized notebook editors. */
  fun inputCellsEnabled(editor: Editor): Boolean = editor.isJupyterInitialized
}
