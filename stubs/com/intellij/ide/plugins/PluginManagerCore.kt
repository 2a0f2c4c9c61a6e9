// Stand-in for the host platform's plug-in registry: holds the plug-ins loaded in this session (none of the AI ones).
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import java.util.concurrent.ConcurrentHashMap

object PluginManagerCore {
  /**
   * Never filled, so lookups give null.
   */
  private val loaded = ConcurrentHashMap<PluginId, IdeaPluginDescriptor>()

  @JvmStatic
  fun getPlugin(id: PluginId): IdeaPluginDescriptor? = loaded[id]

  @JvmStatic
  fun isLoaded(descriptor: IdeaPluginDescriptor): Boolean = loaded[descriptor.pluginId] === descriptor
}
