package com.intellij.ml.llm.completion.cloud.kit

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKitBase
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.FileCollector
import com.intellij.ml.llm.completion.cloud.experiments.AIAExperimentFetcher
import com.intellij.ml.llm.completion.cloud.experiments.AIExperiment
import com.intellij.ml.llm.completion.cloud.experiments.CommonExperiments
import com.intellij.openapi.extensions.ExtensionPointName

/** The parts of cloud completion for one language. */
interface CloudCompletionLanguageKit : MLCompletionLanguageKit {
  /**
   * By default the display name of the settings' language.
   */
  val displayName: String
  /**
   * Compared by language when a kit is looked up.
   */
  val defaultLanguageSettings: CloudCompletionKitSettings
  override val languageSettings: CloudCompletionKitSettings
  /** Gathers the context sent along with the file. */
  val contextCollector: ContextCollector
  /** Gives the text of the file around the caret. */
  val fileCollector: FileCollector
  /** An experimental kit never completes through the inline provider. */
  val isExperimental: Boolean

  /**
   * Checked before the code completion model's task is looked up.
   */
  fun prefersMellum(request: CloudCompletionRequest): Boolean

  companion object {
    /**
     * Kits are read from the extension point on every lookup.
     */
    private val EP_NAME = ExtensionPointName<CloudCompletionLanguageKit>("com.intellij.ml.llm.cloudCompletionLanguageKit")

    /** The kit registered for [language] or a language it is based on. */
    fun get(language: Language): CloudCompletionLanguageKit? {
      // Kits are read anew on every call.
      val kits = EP_NAME.extensionList
      // Tries the language and then each of its base languages in turn. The first kit whose
      // default settings name that language wins.
      return generateSequence(language) { it.baseLanguage }.firstNotNullOfOrNull { l -> kits.firstOrNull { it.defaultLanguageSettings.language == l } }
    }

    /** As [get]; a file with an extension but no kit of its own gets the kit registered for any language. */
    fun get(language: Language, fileExtension: String?): CloudCompletionLanguageKit? =
      get(language) ?: if (fileExtension.isNullOrEmpty()) null else get(Language.ANY)

    /** The experiment group this installation is in for [language]. */
    fun getExperimentState(language: Language): AIExperiment =
      AIAExperimentFetcher.getInstance()?.getExperimentGroup(language) ?: CommonExperiments.NoExperiment
  }
}

/**
 * Defaults: no extra context, plain file text, not experimental, never preferring the code
 * completion model.
 */
abstract class CloudCompletionLanguageKitBase : MLCompletionLanguageKitBase(), CloudCompletionLanguageKit {
  /** Made from the defaults once, with the experiment's changes. */
  override val languageSettings: CloudCompletionKitSettings by lazy { defaultLanguageSettings.also { it.updateInExperiment() } }
  /**
   * The first access triggers the experiment update of the settings.
   */
  override val displayName: String get() = languageSettings.language.displayName
  override val contextCollector: ContextCollector get() = ContextCollector.EMPTY
  override val fileCollector: FileCollector get() = FileCollector.PLAIN
  override val isExperimental: Boolean get() = false

  /**
   * Subclasses override this to send their language to the code completion model.
   */
  override fun prefersMellum(request: CloudCompletionRequest): Boolean = false
}
