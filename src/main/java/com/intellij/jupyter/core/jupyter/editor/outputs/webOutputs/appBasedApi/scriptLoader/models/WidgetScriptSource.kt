package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models

/** Where the script of an output widget was loaded from. */
interface WidgetScriptSource {
  /**
   * Adding a value breaks every exhaustive when over Source until it handles the new one.
   */
  enum class Source { BUNDLED, KERNEL, CDN }
}
