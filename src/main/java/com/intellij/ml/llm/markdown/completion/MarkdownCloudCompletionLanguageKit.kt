/*
 * Configures cloud inline completion for Markdown files on top of CloudCompletionLanguageKitBase,
 * supplying the language's default settings, context collector and text-oriented postprocessing.
 * The default context strategy is File, but its id can be replaced by an override read through
 * ContextCollectorUtils.selectWithOverrides. getContextCollector resolves the stored strategy name
 * back to a collector, with File as the default. Multiline suggestions are always allowed and
 * string literal handling is empty, while enclosures, skip locations and the pipeline are
 * Markdown-specific objects built lazily once per kit.
 */
package com.intellij.ml.llm.markdown.completion

import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionSkipLocationSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollectorUtils
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.completion.cloud.settings.FeatureToggles
import com.intellij.ml.llm.markdown.completion.context.MarkdownContextCollectorStrategy
import org.intellij.plugins.markdown.lang.MarkdownLanguage

class MarkdownCloudCompletionLanguageKit : CloudCompletionLanguageKitBase() {
  /**
   * This is a getter rather than a stored value. It is shared by defaultLanguageSettings and
   * getContextCollector, so both use the same default strategy.
   */
  private val defaultCollector: MarkdownContextCollectorStrategy
    get() = MarkdownContextCollectorStrategy.File

  override val defaultLanguageSettings: CloudCompletionKitSettings
    get() {
      return CloudCompletionKitSettings(
        MarkdownLanguage.INSTANCE,
        isEnabled = true,
        contextCollectionStrategyName = ContextCollectorUtils.selectWithOverrides("completion.cloud.context.strategy.markdown", defaultCollector).id
      )
    }

  override val enclosures: MLCompletionEnclosuresSupporter by lazy { MarkdownCompletionEnclosuresSupporter() }

  override fun getContextCollector(): ContextCollector {
    return with(ContextCollectorUtils) { languageSettings.findForNameOrDefault(defaultCollector) }
  }

  override val multilineSupporter: MLCompletionMultilineSupporter
    get() {
      return MLCompletionMultilineSupporter.ALWAYS
    }

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter
    get() {
      return MLCompletionStringLiteralSupporter.EMPTY
    }

  /**
   * The kit is experimental exactly when the text-file completion toggle is off, and the toggle is
   * read on every call.
   */
  override fun isExperimental(): Boolean {
    return !FeatureToggles.completionInTextFileEnabled
  }

  override val skipLocation: MLCompletionSkipLocationSupporter by lazy { MarkdownSkipLocationSupporter() }

  /**
   * The request is ignored here. The result depends only on the Markdown toggle and is true when
   * Grazie is not used for text completion.
   */
  override fun prefersMellum(request: CloudCompletionRequest): Boolean {
    return !MarkdownFeatureToggles.useGrazieForTextCompletionInMarkdown
  }

  override val pipelineConfigurator: MLCompletionPipelineConfigurator by lazy { MarkdownPipelineConfigurator() }
}
