/*
 * Supplies cloud completion behavior for languages handled by this kit. Its settings target
 * Language.ANY and are enabled by default. Context comes from RecentlyViewedContextCollector,
 * multiline completion is always allowed, and string literal support is empty. Whether a request
 * prefers Mellum is decided per request, from a registry flag or the MellumRouting service.
 */
package com.intellij.ml.llm.completion.cloud.kit.universal

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.RecentlyViewedContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry

/**
 * Kit used when a language does not have a dedicated language-specific plugin to provide
 * completions.
 */
class UniversalCloudCompletionKit : CloudCompletionLanguageKitBase() {

  /**
   * A getter, so each read builds a new settings object instead of returning a stored one.
   */
  override val defaultLanguageSettings: CloudCompletionKitSettings
    get() = CloudCompletionKitSettings(language = Language.ANY, isEnabledByDefault = true)

  /**
   * Resolved on first access per kit instance; the lazy delegate then returns the shared
   * RecentlyViewedContextCollector object.
   */
  override val contextCollector: ContextCollector by lazy { RecentlyViewedContextCollector }

  /**
   * The registry flag short-circuits, so when it is true MellumRouting is not consulted; otherwise
   * the service decides from the request.
   */
  override fun prefersMellum(
    request: CloudCompletionRequest
  ): Boolean = forceMellum || service<MellumRouting>().isLanguageKnown(request)

  /**
   * Read from the registry on every access, so toggling it applies to the next request; false is
   * the default passed to the lookup.
   */
  private val forceMellum: Boolean
    get() = Registry.`is`("completion.cloud.forceMellumForUnknownLanguages", false)

  override val multilineSupporter: MLCompletionMultilineSupporter get() = MLCompletionMultilineSupporter.ALWAYS

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter get() = MLCompletionStringLiteralSupporter.EMPTY

}
