/*
 * Defines the experiment variants for cloud completion. Each entry has a fixed numeric id and an
 * optional completionEnabled flag. Most entries override settingsSetup, an extension on
 * CloudCompletionKitSettings, to change a few fields on that receiver: filter muting, filter and
 * control model states, the context strategy name, the mid-line, multiline and streaming policies,
 * comment and commit-message completion, or the trigger model. Two entries instead change an
 * IDE-wide registry flag. No entry overrides targetLanguageId, so it is null for all of them.
 */
package com.intellij.ml.llm.completion.cloud.experiments

import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.control.trigger.TriggerModelState
import com.intellij.ml.inline.completion.impl.kit.MidLineInvocationPolicy
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.kit.StreamingPolicy
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.openapi.util.registry.Registry

/**
 * Ids are unique per entry but not contiguous: 7 and 30–33 are skipped. Entries that don't pass
 * completionEnabled get null, which keeps "unset" apart from an explicit true or false.
 */
enum class CommonExperiments(override val id: Int, override val completionEnabled: Boolean? = null): AIExperiment {
  /**
   * -1 keeps this entry outside the positive ids used by every real variant.
   */
  NoExperiment(-1),
  /**
   * The three NoCloud entries differ only by id: each turns completion off and overrides no
   * settings.
   */
  NoCloud1(1, completionEnabled = false),
  NoCloud2(2, completionEnabled = false),
  NoCloud3(3, completionEnabled = false),
  CloudControl(4),
  CloudControlSame(5),
  /**
   * Only mutes filters and leaves both filter model states as they are.
   */
  JetSilentFilters(6) { override fun CloudCompletionKitSettings.settingsSetup() { muteFilters = true } },

  /**
   * The same filter muting as JetSilentFilters, plus the local filter model at its default state.
   */
  JetSilentFiltersLocalFilterModel(8) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      filterModelState = FilterModelState.UseDefault
      muteFilters = true
    }
  },
  JetSilentFiltersCloudFilterModel(9) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      controlModelState = ControlModelState.ON
      muteFilters = true
    }
  },

  /**
   * The context strategy is picked by a name string, so "Iou" and "Rag" must be spelled exactly as
   * whatever reads contextCollectionStrategyName expects.
   */
  JetSilentFiltersIOUContext(10) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      contextCollectionStrategyName = "Iou"
      muteFilters = true
    }
  },
  JetSilentFiltersRAGContext(11) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      contextCollectionStrategyName = "Rag"
      muteFilters = true
    }
  },

  JetLocalFilterModel(12) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      filterModelState = FilterModelState.UseDefault
    }
  },
  JetCloudFilterModel(13) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      controlModelState = ControlModelState.ON
    }
  },

  JetIOUContext(14) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      contextCollectionStrategyName = "Iou"
    }
  },
  JetRAGContext(15) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      contextCollectionStrategyName = "Rag"
    }
  },

  /**
   * Silences the control and filter models without muting filters, unlike JetDisabledFilters.
   */
  JetNoCloudNoLocalFilterModels(16) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      controlModelState = ControlModelState.SILENT
      filterModelState = FilterModelState.Silent
    }
  },

  MidLineStrict(17) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      midLineInvocationPolicy = MidLineInvocationPolicy.STRICT
    }
  },
  MidLineRelaxedV1(18) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      midLineInvocationPolicy = MidLineInvocationPolicy.RELAXED_V1
    }
  },

  /**
   * Differs from JetDisabledOnlyFilterModels only by muteFilters = true.
   */
  JetDisabledFilters(19) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      muteFilters = true
      controlModelState = ControlModelState.SILENT
      filterModelState = FilterModelState.Silent
    }
  },
  JetDisabledOnlyFilterModels(20) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      controlModelState = ControlModelState.SILENT
      filterModelState = FilterModelState.Silent
    }
  },
  JetLocalFilterModelVersion2(21) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      filterModelState = FilterModelState.UseVersion2
    }
  },

  /**
   * Turns completion on without overriding any settings. GrazieCloud below does the same.
   */
  MellumCloud(22, completionEnabled = true),

  GrazieCloud(23, completionEnabled = true),

  /**
   * This pair and the commit-message pair each set one boolean to opposite values, so their
   * variants differ only in that field.
   */
  CommentCompletionDisabled(24, completionEnabled = true) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      completionInCommentsEnabled = false
    }
  },

  CommentCompletionEnabled(25, completionEnabled = true) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      completionInCommentsEnabled = true
    }
  },

  CommitMessageCompletionEnabled(26, completionEnabled = true) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      completionInCommitMessageEnabled = true
    }
  },

  CommitMessageCompletionDisabled(27, completionEnabled = true) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      completionInCommitMessageEnabled = false
    }
  },

  /**
   * Changes the multiline and streaming policies together, so this variant and WithStreaming
   * differ in both.
   */
  WithoutStreaming(28, completionEnabled = true) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      multilinePolicy = MultilinePolicyType.SUITABLE
      streamingPolicy = StreamingPolicy.SINGLE
    }
  },

  WithStreaming(29, completionEnabled = true) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      multilinePolicy = MultilinePolicyType.RELAXED_V2
      streamingPolicy = StreamingPolicy.STREAMING_V1
    }
  },

  /**
   * Ids jump from 29 to 34 here.
   */
  TriggerModel(34, completionEnabled = true) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      triggerModelState = TriggerModelState.UseDefault
    }
  },

  /**
   * Writes the global Registry value instead of the settings receiver, so the change outlasts this
   * settings object. setValue is skipped when the value is already true.
   */
  AdaptiveDebounce(35, completionEnabled = true) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      val isDebounceActive = Registry.get("completion.cloud.adaptive.debounce.is.active")
      if (!isDebounceActive.asBoolean()) {
        isDebounceActive.setValue(true)
      }
    }
  },
  /**
   * Mirror of AdaptiveDebounce: it sets the same registry key to false only if it is currently
   * true.
   */
  WithoutAdaptiveDebounce(36, completionEnabled = true) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      val isDebounceActive = Registry.get("completion.cloud.adaptive.debounce.is.active")
      if (isDebounceActive.asBoolean()) {
        isDebounceActive.setValue(false)
      }
    }
  },
  /**
   * This semicolon ends the entry list. Kotlin needs it before the enum can declare members.
   */
  ;
  override val targetLanguageId: String? = null
}
