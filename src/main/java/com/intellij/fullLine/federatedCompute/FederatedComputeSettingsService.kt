/*
 * Application service that records whether federated-compute completion data collection is active.
 * onSettingsChange leaves everything unchanged unless a registry flag is set and the build is
 * nightly. It then reads two advanced settings, and only if both are true does it set the shared
 * atomic flag and call every activation listener. Nothing here resets the flag to false.
 */
package com.intellij.fullLine.federatedCompute

import com.intellij.ml.inline.completion.NightlySupport
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.util.registry.Registry
import java.util.concurrent.atomic.AtomicBoolean

@Service
class FederatedComputeSettingsService {
  companion object {
    private const val FED_OPTION = "federatedCompute.general"
    private const val TRIGGER_DATA_OPTION = "federatedCompute.completionTrigger"

    val settingsToListen = listOf(
      FED_OPTION,
      TRIGGER_DATA_OPTION
    )

    @JvmStatic
    fun getInstance() = service<FederatedComputeSettingsService>()
  }

  private val collectionActivated = AtomicBoolean(false)

  fun isCollectionActivated(): Boolean {
    return collectionActivated.get()
  }


  fun onSettingsChange() {
    if (!Registry.`is`("ml.fed.enable.completion.data.collection", false)) return
    if (!NightlySupport.isNightly()) return

    val federatedCompute = try {
      val isFedGeneral = AdvancedSettings.getBoolean(FED_OPTION)
      val isTriggerData = AdvancedSettings.getBoolean(TRIGGER_DATA_OPTION)
      isTriggerData && isFedGeneral
    }
    catch (e: Exception) {
      false
    }

    if (federatedCompute) {
      collectionActivated.set(true)
      // Listeners are called again on every call where both settings are true, even if collection
      // was already active.
      FederatedComputeActivationListener.all().forEach { it.onEnable() }
    }
  }
}
