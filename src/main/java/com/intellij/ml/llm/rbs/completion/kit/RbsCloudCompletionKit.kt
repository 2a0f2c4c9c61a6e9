/*
 * Supplies the RBS language's cloud completion setup. The default settings take a context strategy
 * from a registry key and store that collector's id, and getContextCollector later maps the stored
 * name back to an RbsCollectors entry. The enclosure, multiline and string-literal helpers are
 * each created lazily, once per kit instance. The suggestion enricher is built on that same
 * string-literal supporter, and Mellum is never preferred for any request.
 */
package com.intellij.ml.llm.rbs.completion.kit

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.rbs.completion.context.RbsCollectors
import com.intellij.ml.llm.rbs.completion.correctness.RbsSuggestionEnricher
import com.intellij.openapi.util.registry.Registry
import com.intellij.ruby.rbs.frontback.RbsLanguage
import com.intellij.util.text.nullize

class RbsCloudCompletionKit : CloudCompletionLanguageKitBase() {
  private fun getDefaultCollector(): RbsCollectors = RbsCollectors.Rag

  /**
   * Matches the stored value against either an entry's name or its id, so both forms resolve; a
   * null or unmatched value falls back to Rag.
   */
  override fun getContextCollector(): ContextCollector {
    val collectorName = languageSettings.contextCollectionStrategyName
    return RbsCollectors.entries
      .find { it.name == collectorName || it.id == collectorName }
    ?: getDefaultCollector()
  }

  /**
   * If the registry key defines options, the selected option is used, otherwise its plain string
   * value; nullize turns an empty value into null so the Rag default applies. A non-empty value
   * must be an exact RbsCollectors constant name, because valueOf throws for anything else.
   */
  override fun getDefaultLanguageSettings(): CloudCompletionKitSettings {
    val registryName = "completion.cloud.context.strategy.rbs"
    return CloudCompletionKitSettings(
      RbsLanguage.getInstance(),
      true,
      defaultContextCollectionStrategyName = Registry.get(registryName).let { registry ->
        if (registry.asOptions().isNotEmpty()) registry.selectedOption.nullize()
        else registry.asString().nullize()
      }?.let { name -> RbsCollectors.valueOf(name) }?.id ?: getDefaultCollector().id,
      controlModelState = ControlModelState.SILENT,
    )
  }

  private val enclosuresSupporter by lazy { RbsEnclosuresSupporter() }
  override fun getEnclosures(): MLCompletionEnclosuresSupporter = enclosuresSupporter

  private val multilineSupporter by lazy { RbsMultilineSupporter() }
  override fun getMultilineSupporter(): MLCompletionMultilineSupporter = multilineSupporter

  private val stringLiteralSupporter by lazy { RbsStringLiteralSupporter() }
  override fun getStringLiteralSupporter(): MLCompletionStringLiteralSupporter = stringLiteralSupporter

  /**
   * Takes the supporter through getStringLiteralSupporter, so the enricher and the kit share one
   * lazily created instance.
   */
  private val suggestionEnricher by lazy { RbsSuggestionEnricher(getStringLiteralSupporter()) }
  override fun getSuggestionEnricher(): SuggestionEnricher = suggestionEnricher

  override fun prefersMellum(request: CloudCompletionRequest): Boolean = false

}
