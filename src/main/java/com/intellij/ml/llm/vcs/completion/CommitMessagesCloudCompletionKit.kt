/*
 * Sets up cloud inline completion for commit messages. It binds the kit to the commit-message
 * pseudo-language, with a 300 ms delay. It turns off multiline support and editor context
 * gathering. String-literal and enclosure handling come from commit-message supporters that are
 * built lazily.
 */
package com.intellij.ml.llm.vcs.completion

import com.intellij.fullLine.vcs.CommitMessageFakeLanguage
import com.intellij.fullLine.vcs.CommitMessagesEnclosuresSupporter
import com.intellij.fullLine.vcs.CommitMessagesStringLiteralSupporter
import com.intellij.ml.inline.completion.NightlySupport
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.completion.cloud.settings.FeatureToggles
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class CommitMessagesCloudCompletionKit : CloudCompletionLanguageKitBase() {

  override val displayName: String
    get() = "Commit Messages"

  /**
   * Enabled by default only when NightlySupport.isNightly() returns true.
   */
  override val defaultLanguageSettings: CloudCompletionKitSettings = CloudCompletionKitSettings(language = CommitMessageFakeLanguage, isEnabledByDefault = NightlySupport.isNightly(), delay = 300.toDuration(DurationUnit.MILLISECONDS))

  /**
   * Returns false for every request, whatever its content.
   */
  override fun prefersMellum(request: CloudCompletionRequest): Boolean {
    return false
  }

  override val isExperimental: Boolean
      get() = !FeatureToggles.completeCommitMessages && !languageSettings.completionInCommitMessageEnabled

  override val multilineSupporter: MLCompletionMultilineSupporter
    get() = MLCompletionMultilineSupporter.EMPTY

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter by lazy {
    CommitMessagesStringLiteralSupporter()
  }

  /**
   * EMPTY collector, so no surrounding editor context is gathered.
   */
  override val contextCollector: ContextCollector
    get() = ContextCollector.EMPTY

  /**
   * One supporter is created on first access and reused afterwards.
   */
  override val enclosures: MLCompletionEnclosuresSupporter by lazy {
    CommitMessagesEnclosuresSupporter()
  }
}
