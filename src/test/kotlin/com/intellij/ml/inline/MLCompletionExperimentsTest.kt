/*
 * Tests two things: turning raw full-line experiment data into processed user fractions and bucket
 * mappings, and creating the federated-compute settings service when a federated-compute advanced
 * setting changes.
 */
package com.intellij.ml.inline

import com.intellij.fullLine.experiments.toProcessed
import com.intellij.fullLine.federatedCompute.FederatedComputeSettingsService
import com.intellij.launcher.Host
import com.intellij.openapi.options.advanced.AdvancedSettings
import org.jetbrains.completion.full.line.experiments.RawFullLineExperimentData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Experiment buckets, and the federated-compute opt-in. */
class MLCompletionExperimentsTest {
  @Test
  fun `an experiment shares its user fraction of the 256 buckets among its groups`() {
    val data = RawFullLineExperimentData("kotlin", "EAP", 0.5, listOf(RawFullLineExperimentData.Group(1), RawFullLineExperimentData.Group(2))).toProcessed()
    // Half the users (0.5) are split evenly between two groups, giving 25 percent each. The other
    // 50 percent sit under key -1.
    assertEquals(mapOf(1 to 25.0, 2 to 25.0, -1 to 50.0), data.userFractions)
    // Processing the same raw data twice gives the same bucket mapping.
    assertEquals(data.bucketMapping, RawFullLineExperimentData("kotlin", "EAP", 0.5, listOf(RawFullLineExperimentData.Group(1), RawFullLineExperimentData.Group(2))).toProcessed().bucketMapping)
    assertEquals("kotlin", data.language)
  }

  @Test
  fun `job - a change of a federated-compute advanced setting asks the opt-in, which a release build keeps off`() {
    val application = Host.application
    assertFalse(AdvancedSettings.getBoolean("federatedCompute.general"))
    // The service must not exist before the setting changes, so its later presence comes from that
    // change.
    assertNull(application.getServiceIfCreated(FederatedComputeSettingsService::class.java))
    AdvancedSettings.setBoolean("federatedCompute.completionTrigger", true)
    try {
      // The change has created the service, and collection stays off. The finally block puts the
      // setting back for other tests.
      assertFalse(application.getServiceIfCreated(FederatedComputeSettingsService::class.java)!!.isCollectionActivated())
    }
    finally {
      AdvancedSettings.setBoolean("federatedCompute.completionTrigger", false)
    }
  }
}
