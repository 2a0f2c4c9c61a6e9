/*
 * Bundles every per-language part that inline completion uses into one object per language, from
 * settings and supporters to the filter and trigger model services. The interface only declares
 * read-only properties, so it holds no state of its own and sets no order of access.
 */
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.control.ControlModelService
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService

import org.jetbrains.annotations.ApiStatus

interface MLCompletionLanguageKit {
  val languageSettings: MLCompletionLanguageSettings
  val importFixer: ImportFixer
  val multilineSupporter: MLCompletionMultilineSupporter
  val stringLiteralSupporter: MLCompletionStringLiteralSupporter
  val enclosures: MLCompletionEnclosuresSupporter
  val suggestionEnricher: SuggestionEnricher
  val pipelineConfigurator: MLCompletionPipelineConfigurator
  val skipLocation: MLCompletionSkipLocationSupporter
  val filterModelService: RelevanceModelService
  /**
   * Only this member's getter is marked Experimental, so it is not yet stable API.
   */
  @get:ApiStatus.Experimental
  val triggerModelService: ControlModelService
}
