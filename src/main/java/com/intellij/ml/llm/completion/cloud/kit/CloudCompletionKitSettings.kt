/*
 * Holds the cloud completion settings for one language, with defaults that switch to relaxed
 * multiline and streaming requests on nightly builds outside unit tests. At construction,
 * environment variables can override the context collection and multiline settings when an
 * evaluation flag is present. isEnabled resolves the language to its root base language, then
 * checks the experiment state, then the universal kit, then the stored per-language map, and
 * finally falls back to isEnabledByDefault. toggle writes the same map key, so both must resolve
 * the root language the same way.
 */
package com.intellij.ml.llm.completion.cloud.kit

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.NightlySupport
import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.control.trigger.TriggerModelState
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageSettings
import com.intellij.ml.inline.completion.impl.kit.MidLineInvocationPolicy
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.kit.StreamingPolicy
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.kit.universal.UniversalCloudCompletionKit
import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionSettings
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.annotations.ApiStatus

data class CloudCompletionKitSettings @JvmOverloads constructor(val language: Language,
                                      var isEnabledByDefault: Boolean,
                                      var completionInCommentsEnabled: Boolean = false,
                                      var completionInCommitMessageEnabled: Boolean = false,
                                      var contextCollectionStrategyName: String = ContextCollector.EMPTY.id,
                                      var contextCollectionTimeout: Duration = 100.milliseconds,
                                      override var filterModelState: FilterModelState = FilterModelState.Silent,
                                      override var multilinePolicy: MultilinePolicyType =
                                        if (NightlySupport.isNightlyAndNotUnitTest()) MultilinePolicyType.RELAXED_V2 else MultilinePolicyType.SUITABLE,
                                      var controlModelState: ControlModelState = ControlModelState.SILENT,
                                      override val minLengthForNotValuableFilter: Int = 3,
                                      override var muteFilters: Boolean = false,
                                      var relaxedMultiLine: Boolean = false,
                                      override var midLineInvocationPolicy: MidLineInvocationPolicy = MidLineInvocationPolicy.STRICT,
                                      var streamingPolicy: StreamingPolicy =
                                        if (NightlySupport.isNightlyAndNotUnitTest()) StreamingPolicy.STREAMING_V1 else StreamingPolicy.SINGLE,
                                      @ApiStatus.Experimental
                                      override var triggerModelState: TriggerModelState = TriggerModelState.Silent,
                                      /** The pause after typing before a request. */
                                      var delay: Duration = Duration.ZERO,
) : MLCompletionLanguageSettings {
  init {
    // This runs after every constructor property is assigned, so the overrides replace both the
    // defaults and any values the caller passed.
    patchViaEvaluationPlugin()
  }

  private fun patchViaEvaluationPlugin() {
    val baseEnvName = "ccc_"
    // toBoolean gives false for any text other than "true" (ignoring case), so isEvaluating is
    // non-null whenever the variable is set at all. Even "false" turns on the overrides below.
    val isEvaluating = System.getenv(/* name = */ "flcc_evaluating")?.toBoolean()
    if (isEvaluating != null) {
      // overrides from the evaluation environment
      System.getenv(baseEnvName + "contextStrategyName")?.letNotBlank {
        contextCollectionStrategyName = it
      }
      System.getenv(baseEnvName + "contextTimeout")?.letNotBlank {
        // The value is read as milliseconds, so "250" gives 250 ms. Text that is not an integer
        // throws NumberFormatException out of the constructor.
        contextCollectionTimeout = it.toInt().milliseconds
      }
      System.getenv(baseEnvName + "multiLine")?.letNotBlank {
        // The value must be the exact enum constant name, such as "SUITABLE", or valueOf throws
        // IllegalArgumentException.
        multilinePolicy = MultilinePolicyType.valueOf(it)
      }
      // evaluation always uses single (non-streaming) requests
      streamingPolicy = StreamingPolicy.SINGLE
    }
  }

  internal fun updateInExperiment() {
    // settingsSetup runs with the experiment state as receiver, and only when a kit is registered
    // for language itself rather than its base language.
    CloudCompletionLanguageKit.get(language)?.let {
      with(CloudCompletionLanguageKit.getExperimentState(language)) { settingsSetup() }
    }
  }

  /**
   * Checks whether completion is enabled, using the root base language of [language]
   */
  fun isEnabled(): Boolean {
    val settings = CloudCompletionSettings.getInstance().state
    // This follows the baseLanguage links until one is null. For example, a dialect whose base has
    // no base of its own resolves to that base.
    val baseLanguage = generateSequence(language) { it.baseLanguage }.last()
    val support = CloudCompletionLanguageKit.get(baseLanguage)
    if (support != null) {
      // The experiment state is looked up by the original language, while the kit lookup above
      // uses the root base language.
      val experimentState = CloudCompletionLanguageKit.getExperimentState(language)
      val completionEnabled = experimentState.completionEnabled
      // An explicit experiment value takes priority over both the stored user choice and the
      // default.
      if (completionEnabled != null) return completionEnabled
      // The universal kit counts as enabled no matter what the stored map says.
      if (support is UniversalCloudCompletionKit) return true
    }

    // This is reached when there is no kit for the base language, or when neither the experiment
    // nor the universal kit decided.
    return settings.languageToEnabled[baseLanguage.id] ?: isEnabledByDefault
  }

  internal fun toggle(enabled: Boolean) {
    val settings = CloudCompletionSettings.getInstance().state
    val baseLanguage = generateSequence(language) { it.baseLanguage }.last()
    // The map is keyed by the root base language id, so isEnabled reads this value back for every
    // dialect of that language.
    settings.languageToEnabled[baseLanguage.id] = enabled
  }
}
