/*
 * Reads cloud completion feature switches from the IntelliJ registry on every access, so no value
 * is cached. Several switches also require textCompletionEnabled, which gates completion in
 * comments, text files and commit messages. Completion in comments falls back to the user's saved
 * setting when the registry value is not a strict boolean.
 */
package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.ml.inline.completion.NightlySupport
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.llm.completion.impl.CloudCompletionAuthImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.text.nullize

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object FeatureToggles {
  /**
   *  Enables/disables text completion feature
   */
  val textCompletionEnabled: Boolean
    get() = Registry.get("completion.cloud.enableTextCompletion").asString().toBoolean()

  /**
   * A registry value of exactly "true" or "false" overrides the user setting. Any other value,
   * such as "TRUE", is not a strict boolean, so CloudCompletionSettings decides instead. In both
   * branches textCompletionEnabled must also be true.
   */
  val completionInCommentsEnabled: Boolean
    get() {
      val allowInCommentsRegistry: Boolean? = Registry.get("completion.cloud.allowInComments").asString().toBooleanStrictOrNull()
      if (allowInCommentsRegistry != null) {
        return allowInCommentsRegistry && textCompletionEnabled
      }
      return CloudCompletionSettings.getInstance().state.textCompletion && textCompletionEnabled
    }

  /**
   * toBoolean accepts "true" in any letter case; every other value reads as false.
   */
  val useGrazieForTextCompletionInText: Boolean
    get() = Registry.get("completion.cloud.useGrazieForTextCompletionInText").asString().toBoolean()

  /**
   * Registry option for completion in text files; also requires text completion to be enabled
   */
  val completionInTextFileEnabled: Boolean
    get() = Registry.get("completion.cloud.enableCompletionInTextFile").asString().toBoolean() && textCompletionEnabled

  /**
   * Returns the model name forced in the registry, or null if none is set.
   */
  val forcedCompletionModel: String?
    get() = Registry.get("completion.cloud.forceModelSelection").asString().nullize()


  /**
   * Tri-state: null unless the registry value is exactly "true" or "false", which leaves the
   * choice to the caller.
   */
  val serverControlModelOverrideUsage: Boolean?
    get() = Registry.get("completion.cloud.use.server.control").asString().toBooleanStrictOrNull()

  val forcedMultiLinePolicy: MultilinePolicyType?
    get() {
      val entry = Registry.get("completion.cloud.forceMultiLinePolicy")
      // The selected option is tried before the raw string value. The first of these that exactly
      // matches a MultilinePolicyType entry name wins, so an unknown name yields null.
      return listOfNotNull(entry.selectedOption?.nullize(), entry.asString().nullize()).firstNotNullOfOrNull { name ->
        MultilinePolicyType.entries.find { it.name == name }
      }
    }

  val isStaging: Boolean
    get() = CloudCompletionAuthImpl.isStaging

  /**
   * All three must hold: the registry flag (default false), text completion, and a nightly or
   * unit-test build.
   */
  val completeCommitMessages: Boolean
    get() = Registry.`is`("completion.cloud.enableCompletionInCommitMessage", false)
            && textCompletionEnabled
            && NightlySupport.isNightlyOrUnitTest()

  val completionInPropertiesFileEnabled: Boolean
    get() = Registry.get("completion.cloud.enableCompletionInPropertiesFile").asString().toBoolean()

}
