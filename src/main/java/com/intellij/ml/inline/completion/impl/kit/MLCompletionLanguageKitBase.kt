/*
 * Gives a language kit default values for every member except languageSettings, multilineSupporter
 * and stringLiteralSupporter, which a subclass must still supply.
 */
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.control.ControlModelService
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService

import org.jetbrains.annotations.ApiStatus

abstract class MLCompletionLanguageKitBase : MLCompletionLanguageKit {
  override val importFixer: ImportFixer = ImportFixer.EMPTY
  /**
   * Each kit instance gets its own MLCompletionEnclosuresSupporterBase, built when the kit is
   * constructed.
   */
  override val enclosures: MLCompletionEnclosuresSupporter = MLCompletionEnclosuresSupporterBase()
  /**
   * This is a getter rather than a stored value, so SuggestionEnricher.Empty is read again on
   * every access.
   */
  override val suggestionEnricher: SuggestionEnricher get() = SuggestionEnricher.Empty
  override val pipelineConfigurator: MLCompletionPipelineConfigurator = MLCompletionPipelineConfigurator.Empty
  /**
   * This is created on first access and then cached. Kotlin's default lazy is synchronized, so
   * concurrent first reads get the same instance.
   */
  override val skipLocation: MLCompletionSkipLocationSupporter by lazy { MLCompletionSkipLocationSupporter.Base() }
  override val filterModelService: RelevanceModelService = RelevanceModelService.EMPTY
  @get:ApiStatus.Experimental
  override val triggerModelService: ControlModelService = ControlModelService.UNAVAILABLE_LANGUAGE
}
