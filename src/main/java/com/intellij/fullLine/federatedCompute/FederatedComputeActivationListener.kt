/*
 * Extension point for components that must react when federated-compute data collection turns on.
 * The companion returns every registered listener.
 */
package com.intellij.fullLine.federatedCompute

import com.intellij.openapi.extensions.ExtensionPointName

interface FederatedComputeActivationListener {
  fun onEnable()

  companion object {
    private val EP_NAME = ExtensionPointName<FederatedComputeActivationListener>("com.intellij.fullLine.federatedCompute.activationListener")

    internal fun all(): List<FederatedComputeActivationListener> = EP_NAME.extensionList
  }
}
