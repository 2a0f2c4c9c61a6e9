// Stand-in for the host platform's hook that lets a plug-in customize its own installation.
package com.intellij.ide.plugins.newui

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginId
import javax.swing.JComponent

interface PluginInstallationCustomization {
  val pluginId: PluginId
  val priority: Int

  fun createLicensePanel(isMarketplace: Boolean, update: Boolean): JComponent?

  fun beforeInstallOrUpdate(update: Boolean)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<PluginInstallationCustomization> =
      ExtensionPointName("com.intellij.pluginInstallationCustomization")

    @JvmStatic
    fun findPluginInstallationCustomization(id: PluginId): PluginInstallationCustomization? =
      EP_NAME.extensionList.filter { it.pluginId == id }.maxByOrNull { it.priority }
  }
}
