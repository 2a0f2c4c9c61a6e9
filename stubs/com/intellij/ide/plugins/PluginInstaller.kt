// Stand-in for the host platform's plug-in installer: a downloaded plug-in is queued to be unpacked at the next start.
package com.intellij.ide.plugins

import com.intellij.ide.plugins.newui.PluginInstallationCustomization
import com.intellij.openapi.extensions.PluginId
import java.util.concurrent.CopyOnWriteArrayList

object PluginInstaller {
  private val pending = CopyOnWriteArrayList<IdeaPluginDescriptor>()

  /**
   * Lets the plug-in's installation customization act first, as the host does before any fresh install.
   */
  @JvmStatic
  fun installAfterRestart(descriptor: IdeaPluginDescriptor) {
    PluginInstallationCustomization.findPluginInstallationCustomization(descriptor.pluginId)?.beforeInstallOrUpdate(false)
    pending.add(descriptor)
  }

  @JvmStatic
  fun getPluginsToInstallAfterRestart(): List<PluginId> = pending.map { it.pluginId }
}
