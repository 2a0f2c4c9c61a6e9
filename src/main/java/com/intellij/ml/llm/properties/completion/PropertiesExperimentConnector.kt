/*
 * Declares the experiment rollout for the properties language: a release configuration enabled for
 * every user and an EAP configuration. Each one lists the same two groups, which set the context
 * strategy to Recent or Rag.
 */
package com.intellij.ml.llm.properties.completion

import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.completion.cloud.experiments.RawAIExperimentData
import com.intellij.ml.llm.completion.cloud.experiments.eap
import com.intellij.ml.llm.completion.cloud.experiments.experiments
import com.intellij.ml.llm.completion.cloud.experiments.release

class PropertiesExperimentConnector : AIExperimentConnector {

  override fun connect(languageId: String): List<RawAIExperimentData> {
    return experiments(languageId) {
      release("2025.2") {
        isEnabled = true
        // The value 1.00 is a fraction, so every user of the matching release is included.
        userFraction = 1.00
        groups = listOf(
          PropertiesExperimentGroups.PropertiesContextCollectorStrategyDefault,
          PropertiesExperimentGroups.PropertiesContextCollectorStrategyRag,
        )
      }
      eap() {
        groups = listOf(
          PropertiesExperimentGroups.PropertiesContextCollectorStrategyDefault,
          PropertiesExperimentGroups.PropertiesContextCollectorStrategyRag,
        )
      }
    }
  }
}
