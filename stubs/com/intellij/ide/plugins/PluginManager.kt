// Stand-in for the host platform's plug-in manager, over the in-memory registry of PluginManagerCore.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId

class PluginManager private constructor() {
  companion object {
    private val instance = PluginManager()

    @JvmStatic
    fun getInstance(): PluginManager = instance

    @JvmStatic
    fun isPluginInstalled(id: PluginId): Boolean = PluginManagerCore.getPlugin(id) != null
  }

  fun findEnabledPlugin(id: PluginId): IdeaPluginDescriptor? = PluginManagerCore.getPlugin(id)
}
