// Stand-in for the host platform's plug-in descriptor.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId

interface IdeaPluginDescriptor {
  val pluginId: PluginId
  val name: String
  val version: String? get() = null
}
