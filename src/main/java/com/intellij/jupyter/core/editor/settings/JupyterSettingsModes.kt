package com.intellij.jupyter.core.editor.settings

enum class JupyterShowInlineValuesSettingMode { CURRENT_LINE, ENTIRE_NOTEBOOK }

enum class JupyterStructureShowPythonCellsMode { ALL, STARTS_WITH_COMMENT }

enum class JupyterShowExecutionTimeMode { EXACT, COMPACT, HIDDEN }

/** Markdown renderer chosen by the registry option "jupyter.editor.markdown.render.mode". */
enum class JupyterDSettingsMarkdownRenderMode(val value: String) {
  /**
   * These strings are matched against the registry option. Renaming one makes settings that store
   * the old string fall back to SWING.
   */
  SWING("swing"), JCEF("jcef");

  companion object {
    /** An unknown option falls back to the Swing renderer. */
    fun getByValue(value: String?): JupyterDSettingsMarkdownRenderMode = entries.firstOrNull { it.value == value } ?: SWING
  }
}
