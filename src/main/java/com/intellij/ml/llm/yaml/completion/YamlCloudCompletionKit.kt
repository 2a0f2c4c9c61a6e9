/*
 * Configures cloud inline completion for YAML by giving the base kit YAML-specific context
 * collection, multiline handling, skip-location rules and suggestion enrichment. The multiline,
 * skip-location and enrichment helpers are each created once, on first request, and then reused.
 * The context collector is resolved again on every call. A collector from
 * YamlContextCollectorProviderEP takes precedence, and the lazily created YamlIou is used only
 * when none is returned. The default settings bind the kit to YAML with the EAP flag always set to
 * true.
 */
package com.intellij.ml.llm.yaml.completion

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionSkipLocationSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.yaml.completion.context.YamlContextCollectorProviderEP
import com.intellij.ml.llm.yaml.completion.context.YamlIou
import com.intellij.ml.llm.yaml.completion.correctness.YamlSuggestionEnricher
import org.jetbrains.yaml.YAMLLanguage

class YamlCloudCompletionKit : CloudCompletionLanguageKitBase() {

  /**
   * This is the fallback collector, built only the first time a lookup finds no extension-provided
   * collector.
   */
  private val lazyCollector = lazy { YamlIou() }

  override fun getContextCollector(): ContextCollector =
    YamlContextCollectorProviderEP.getSuitableContextCollector() ?: lazyCollector.value

  override fun getDefaultLanguageSettings(): CloudCompletionKitSettings = CloudCompletionKitSettings(YAMLLanguage.INSTANCE,
                                                                                                     isEap = true)

  private val lazyMultilineSupporter = lazy { YamlMultilineSupporter() }

  override fun getMultilineSupporter(): MLCompletionMultilineSupporter = lazyMultilineSupporter.value

  override fun getStringLiteralSupporter(): MLCompletionStringLiteralSupporter = MLCompletionStringLiteralSupporter.EMPTY

  private val lazySkipLocation = lazy { YamlSkipLocationSupporter() }

  override fun getSkipLocation(): MLCompletionSkipLocationSupporter = lazySkipLocation.value

  private val lazyEnricher = lazy { YamlSuggestionEnricher() }

  override fun getSuggestionEnricher(): SuggestionEnricherBase = lazyEnricher.value
}
