package com.intellij.ml.inline

import com.intellij.fullLine.experiments.toProcessed
import com.intellij.fullLine.federatedCompute.FederatedComputeSettingsService
import com.intellij.launcher.Host
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.util.registry.Registry
import org.jetbrains.completion.full.line.experiments.RawFullLineExperimentData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/** Experiment buckets and the federated-compute gate. */
class MLCompletionExperimentsTest {
  @Test
  fun `an experiment shares its user fraction of the 256 buckets among its groups`() {
    val data = RawFullLineExperimentData("kotlin", "EAP", 0.5, listOf(RawFullLineExperimentData.Group(1), RawFullLineExperimentData.Group(2))).toProcessed()
    assertEquals(mapOf(1 to 25.0, 2 to 25.0, -1 to 50.0), data.userFractions)
    assertEquals(data.bucketMapping, RawFullLineExperimentData("kotlin", "EAP", 0.5, listOf(RawFullLineExperimentData.Group(1), RawFullLineExperimentData.Group(2))).toProcessed().bucketMapping)
    assertEquals("kotlin", data.language)
  }

  @Test
  fun `federated compute stays off outside nightly builds, whatever the settings say`() {
    Host.application
    Registry.get("ml.fed.enable.completion.data.collection").setValue(true)
    AdvancedSettings.setBoolean("federatedCompute.general", true)
    AdvancedSettings.setBoolean("federatedCompute.completionTrigger", true)
    try {
      val service = FederatedComputeSettingsService.getInstance()
      service.onSettingsChange()
      assertFalse(service.isCollectionActivated())
    }
    finally {
      Registry.get("ml.fed.enable.completion.data.collection").setValue(false)
    }
  }
}
