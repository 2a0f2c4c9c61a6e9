package com.intellij.fullLine.federatedCompute

import com.intellij.openapi.options.advanced.AdvancedSettingsChangeListener

/** Tells the federated-compute settings of a change of one of the advanced settings they listen to. */
internal class FederatedComputeSettingsListener : AdvancedSettingsChangeListener {
  override fun advancedSettingChanged(id: String, oldValue: Any, newValue: Any) {
    // Other advanced settings are ignored; only ids listed in settingsToListen reach the service.
    if (id in FederatedComputeSettingsService.settingsToListen) {
      FederatedComputeSettingsService.getInstance().onSettingsChange()
    }
  }
}
