package com.intellij.ml.llm.nextEdits.language

import com.intellij.lang.Language
import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionSettings
import com.intellij.openapi.extensions.ExtensionPointName

/** A language that next-edit suggestions support, and whether they are on for it by default. */
class NextEditLanguageSettings {
  /** The language id, as plugin.xml gives it. */
  var language: String = ""
  /**
   * Off unless plugin.xml sets it.
   */
  var enabledByDefault: Boolean = false

  companion object {
    private val EP_NAME = ExtensionPointName<NextEditLanguageSettings>("com.intellij.ml.llm.nextEditLanguage")

    /**
     * Exact match of the language id; with duplicates the first registered entry wins, null when
     * none.
     */
    fun getOrNull(language: Language): NextEditLanguageSettings? = EP_NAME.extensionList.firstOrNull { it.language == language.id }
  }
}

/** Whether next edits are on for the language of [settings]: as the user set it, else its default. */
fun isEnabled(settings: NextEditLanguageSettings): Boolean =
  CloudCompletionSettings.getInstance().state.languageToEnabled["nextEdit.${settings.language}"] ?: settings.enabledByDefault
