/*
 * Configures cloud inline completion for properties files on CloudCompletionLanguageKitBase, with
 * Recent as the default context strategy unless an override is selected through
 * ContextCollectorUtils.selectWithOverrides. getContextCollector turns the strategy name stored in
 * languageSettings back into a collector, defaulting to Recent. The experiment groups in this
 * package write Recent or Rag into the same contextCollectionStrategyName field. Multiline and
 * string-literal handling are both empty, and enrichment, enclosures and skip locations use
 * properties-specific objects created lazily on first access.
 */
package com.intellij.ml.llm.properties.completion

import com.intellij.lang.properties.PropertiesLanguage
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionSkipLocationSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollectorUtils
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.completion.cloud.settings.FeatureToggles
import com.intellij.ml.llm.properties.completion.context.PropertiesContextCollectorStrategy
import com.intellij.ml.llm.properties.completion.enrichment.PropertiesSuggestionEnricher
import com.intellij.ml.llm.properties.completion.pipeline.PropertiesPipelineConfigurator

class PropertiesCloudCompletionLanguageKit : CloudCompletionLanguageKitBase() {
  private val defaultCollector: PropertiesContextCollectorStrategy
    get() = PropertiesContextCollectorStrategy.Recent

  override val defaultLanguageSettings: CloudCompletionKitSettings
    get() {
      return CloudCompletionKitSettings(
        PropertiesLanguage.INSTANCE,
        isEnabled = true,
        contextCollectionStrategyName = ContextCollectorUtils.selectWithOverrides(
          "completion.cloud.context.strategy.properties",
          defaultCollector
        ).id
      )
    }

  /**
   * The kit is experimental exactly when the properties-file completion toggle is off, and the
   * toggle is read on every call.
   */
  override fun isExperimental() = !FeatureToggles.completionInPropertiesFileEnabled

  override val enclosures: MLCompletionEnclosuresSupporter by lazy { PropertiesCompletionEnclosuresSupporter() }

  override fun getContextCollector(): ContextCollector {
    return with(ContextCollectorUtils) { languageSettings.findForNameOrDefault(defaultCollector) }
  }

  override val multilineSupporter: MLCompletionMultilineSupporter
    get() = MLCompletionMultilineSupporter.EMPTY

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter
    get() = MLCompletionStringLiteralSupporter.EMPTY

  /**
   * Unlike the lazy members, this is assigned once at construction and refers to
   * PropertiesPipelineConfigurator itself rather than to a new instance.
   */
  override val pipelineConfigurator: MLCompletionPipelineConfigurator = PropertiesPipelineConfigurator

  /**
   * The enricher receives stringLiteralSupporter, which in this kit is always
   * MLCompletionStringLiteralSupporter.EMPTY.
   */
  override val suggestionEnricher: SuggestionEnricher by lazy { PropertiesSuggestionEnricher(stringLiteralSupporter) }

  override val skipLocation: MLCompletionSkipLocationSupporter by lazy { PropertiesSkipLocationSupporter() }

}
