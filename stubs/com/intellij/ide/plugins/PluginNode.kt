// Stand-in for the host platform's descriptor of a plug-in offered by the marketplace.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId

class PluginNode(override val pluginId: PluginId, override val name: String) : IdeaPluginDescriptor
