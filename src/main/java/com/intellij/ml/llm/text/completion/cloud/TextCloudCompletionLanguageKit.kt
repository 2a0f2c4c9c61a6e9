/*
 * Configures plain-text cloud completion, reading the context strategy from a registry key and
 * exposing fixed multiline and string literal behaviour. Both the default settings and the
 * collector are computed getters, so every access re-reads the registry or the settings instead of
 * caching a result.
 */
package com.intellij.ml.llm.text.completion.cloud

import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.completion.cloud.settings.FeatureToggles
import com.intellij.ml.llm.text.completion.cloud.context.TextContextCollectorStrategy
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.text.nullize

class TextCloudCompletionLanguageKit : CloudCompletionLanguageKitBase() {

  private fun getDefaultCollector() = TextContextCollectorStrategy.File

  override val defaultLanguageSettings: CloudCompletionKitSettings get() {
    val language = PlainTextLanguage.INSTANCE
    val customSettingName = "completion.cloud.context.strategy.text"

    val customPreset = getDefaultCollector()
    val registry = Registry.get(customSettingName)
    // Uses the selected option when the key has options, else its string value; empty becomes null
    // and falls back to the File entry's name.
    val strategyName = when {
      registry.asOptions().isNotEmpty() -> registry.selectedOption.nullize()
      else -> registry.asString().nullize()
    } ?: customPreset.name

    // valueOf matches the registry text against enum names and throws on an unknown one, while the
    // stored setting is the entry's id.
    val contextCollectionStrategy = TextContextCollectorStrategy.valueOf(strategyName)

    return CloudCompletionKitSettings(
      language = language,
      isEnabledByDefault = true,
      contextCollectionStrategyName = contextCollectionStrategy.id,
    )
  }

  override val contextCollector: ContextCollector get() {
    val settings = languageSettings
    val defaultValue = getDefaultCollector()
    // Accepts a name or an id, so the id stored by defaultLanguageSettings resolves; no match
    // returns File.
    return TextContextCollectorStrategy.entries
             .find { it.name == settings.contextCollectionStrategyName || it.id == settings.contextCollectionStrategyName }
      ?: defaultValue
  }

  override val multilineSupporter: MLCompletionMultilineSupporter
    get() = MLCompletionMultilineSupporter.ALWAYS

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter
    get() = MLCompletionStringLiteralSupporter.EMPTY

  /**
   * Marked experimental whenever the text-file completion toggle is off, checked on each read.
   */
  override val isExperimental: Boolean
    get() = !FeatureToggles.completionInTextFileEnabled
}
