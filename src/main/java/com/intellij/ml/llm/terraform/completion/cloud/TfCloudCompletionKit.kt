/*
 * Configures Terraform cloud completion: it picks the context collector from the language
 * settings, builds default settings from a registry key, and supplies Terraform-specific
 * multiline, string literal, enrichment and enclosure helpers. The default settings store a
 * TfRetrievers id, and the collector lookup accepts either an entry's name or its id, so a setting
 * written either way resolves to the same entry.
 */
package com.intellij.ml.llm.terraform.completion.cloud

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.terraform.TfEnclosuresSupporter
import com.intellij.ml.inline.completion.terraform.TfMultilineSupporter
import com.intellij.ml.inline.completion.terraform.TfStringLiteralSupporter
import com.intellij.ml.inline.completion.terraform.correctness.TfSuggestionEnricher
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.text.nullize
import org.intellij.terraform.config.TerraformLanguage

class TfCloudCompletionKit : CloudCompletionLanguageKitBase() {

  private fun getDefaultCollector(): TfRetrievers {
    return TfRetrievers.DirectoryVariablesAndLocals
  }

  /**
   * An unmatched or absent strategy name falls back to DirectoryVariablesAndLocals rather than
   * failing.
   */
  override fun getContextCollector(): ContextCollector {
    val settings = languageSettings
    val defaultValue = getDefaultCollector()
    return TfRetrievers.entries
             .find { it.name == settings.contextCollectionStrategyName || it.id == settings.contextCollectionStrategyName }
      ?: defaultValue
  }

  override fun getDefaultLanguageSettings(): CloudCompletionKitSettings {
    val language = TerraformLanguage
    val customSettingName = "completion.cloud.context.strategy.terraform"

    val customPreset = getDefaultCollector()
    val registry = Registry.get(customSettingName)
    // If the registry key defines options, the selected option is used, otherwise its plain string
    // value; an empty result becomes null and falls back to the default entry's name, so an empty
    // key yields "DirectoryVariablesAndLocals".
    val strategyName = when {
      registry.asOptions().isNotEmpty() -> registry.selectedOption.nullize()
      else -> registry.asString().nullize()
    } ?: customPreset.name

    // valueOf matches enum names only, so the registry must hold an entry name, not an id; an
    // unknown name throws IllegalArgumentException.
    val contextCollectionStrategy = TfRetrievers.valueOf(strategyName)
    return CloudCompletionKitSettings(
      language = language,
      isEnabledByDefault = true,
      contextCollectionStrategyName = contextCollectionStrategy.id,
    )
  }

  override val multilineSupporter: MLCompletionMultilineSupporter by lazy {
    TfMultilineSupporter()
  }

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter by lazy {
    TfStringLiteralSupporter()
  }

  /**
   * The enricher is built from stringLiteralSupporter, so the first access here also creates that
   * lazy supporter, and both share one instance.
   */
  override val suggestionEnricher: SuggestionEnricher by lazy {
    TfSuggestionEnricher(stringLiteralSupporter)
  }

  override val enclosures: MLCompletionEnclosuresSupporter by lazy {
    TfEnclosuresSupporter()
  }
}
