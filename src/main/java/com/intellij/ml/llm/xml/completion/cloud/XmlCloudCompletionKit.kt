/*
 * Configures cloud inline completion for XML by giving the base kit its language settings, context
 * collector, supporters and suggestion enricher. The settings bind the kit to the XML language and
 * pass the running application's EAP flag. No multiline or string-literal handling is supplied,
 * because both supporters are the shared EMPTY instances. The enricher is built from that same
 * string-literal supporter.
 */
package com.intellij.ml.llm.xml.completion.cloud

import com.intellij.lang.xml.XMLLanguage
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.RecentlyViewedContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.xml.completion.cloud.correctness.XmlSuggestionEnricher
import com.intellij.openapi.application.ApplicationManager

class XmlCloudCompletionKit : CloudCompletionLanguageKitBase() {
  override fun getDefaultLanguageSettings() = CloudCompletionKitSettings(XMLLanguage.INSTANCE, ApplicationManager.getApplication().isEAP)

  private val lazyContextCollector = lazy { RecentlyViewedContextCollector }
  override fun getContextCollector(): ContextCollector = lazyContextCollector.value

  override fun getMultilineSupporter(): MLCompletionMultilineSupporter = MLCompletionMultilineSupporter.EMPTY

  override fun getStringLiteralSupporter(): MLCompletionStringLiteralSupporter = MLCompletionStringLiteralSupporter.EMPTY

  /**
   * The enricher is created on first request, so stringLiteralSupporter (the EMPTY supporter from
   * getStringLiteralSupporter) is read then and not while the kit is being constructed.
   */
  private val lazySuggestionEnricher = lazy { XmlSuggestionEnricher(stringLiteralSupporter) }
  override fun getSuggestionEnricher(): SuggestionEnricher = lazySuggestionEnricher.value

  override fun isExperimental(): Boolean = false
}
