/*
 * Defines experiment groups for properties completion. Each constant carries a numeric group id
 * and, when its settingsSetup runs, writes a context strategy name into the given kit settings.
 */
package com.intellij.ml.llm.properties.completion

import com.intellij.ml.llm.completion.cloud.experiments.AIExperiment
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings

enum class PropertiesExperimentGroups(
  override val id: Int,
  override val completionEnabled: Boolean = true,
) : AIExperiment {
  @Suppress("unused")
  PropertiesContextCollectorStrategyDefault(32) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      contextCollectionStrategyName = "Recent"
    }
  },
  PropertiesContextCollectorStrategyRag(33) {
    override fun CloudCompletionKitSettings.settingsSetup() {
      contextCollectionStrategyName = "Rag"
    }
  };

  /**
   * This value is shared by both groups, which also keep completion enabled through the
   * constructor's default parameter.
   */
  override val targetLanguageId: String? = "Properties"
}
