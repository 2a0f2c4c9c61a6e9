/*
 * Configures SQL cloud completion. The default settings read a context strategy from a registry
 * key, falling back to SchemaAndRag, and getContextCollector maps the stored strategy back to an
 * SqlCollectors entry. Multiline suggestions are always allowed, string literals get no special
 * handling, and suggestions are checked by SqlSuggestionEnricher.
 */
package com.intellij.ml.llm.sql.completion.cloud

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.sql.completion.cloud.enrichment.SqlSuggestionEnricher
import com.intellij.openapi.util.registry.Registry
import com.intellij.sql.psi.SqlLanguage
import com.intellij.util.text.nullize

class SqlCloudCompletionKit : CloudCompletionLanguageKitBase() {
  private fun getDefaultCollector(): SqlCollectors = SqlCollectors.SchemaAndRag
  /**
   * Stores the collector's name rather than its id. A registry value that is not an exact
   * SqlCollectors constant name makes valueOf throw, while an empty value falls back to
   * SchemaAndRag.
   */
  override fun getDefaultLanguageSettings(): CloudCompletionKitSettings {
    val registryName = "completion.cloud.context.strategy.sql"
    return CloudCompletionKitSettings(
      SqlLanguage.INSTANCE,
      true,
      defaultContextCollectionStrategyName = Registry.get(registryName).let { registry ->
        if (registry.asOptions().isNotEmpty()) registry.selectedOption.nullize()
        else registry.asString().nullize()
      }?.let { name -> SqlCollectors.valueOf(name) }?.name ?: getDefaultCollector().name
    )
  }

  /**
   * Accepts either a name or an id, so both stored forms resolve; a null or unmatched value gives
   * SchemaAndRag.
   */
  override fun getContextCollector(): ContextCollector {
    val collectorName = languageSettings.contextCollectionStrategyName
    return SqlCollectors.entries
      .find { it.name == collectorName || it.id == collectorName }
    ?: getDefaultCollector()
  }

  override fun getMultilineSupporter(): MLCompletionMultilineSupporter = MLCompletionMultilineSupporter.ALWAYS
  override fun getStringLiteralSupporter(): MLCompletionStringLiteralSupporter = MLCompletionStringLiteralSupporter.EMPTY
  override fun getSuggestionEnricher(): SuggestionEnricher = SqlSuggestionEnricher
}
