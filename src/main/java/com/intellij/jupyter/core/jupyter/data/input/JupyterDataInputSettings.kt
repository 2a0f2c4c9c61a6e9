package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.editor.isJupyterInitialized
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry

object JupyterDataInputSettings {
  /** Data-input cells exist in initialized notebook editors while the registry key is on. */
  fun inputCellsEnabled(editor: Editor): Boolean = editor.isJupyterInitialized && Registry.`is`("jupyter.data.input.cells")
}
