// Stand-in for the host platform's marketplace client: the marketplace server is absent, so requests are refused
// unless a test serves plug-ins.
package com.intellij.ide.plugins.marketplace

import com.intellij.ide.plugins.PluginNode
import com.intellij.openapi.extensions.PluginId
import java.io.IOException
import org.jetbrains.annotations.TestOnly

class MarketplaceRequests private constructor() {
  companion object {
    private val instance = MarketplaceRequests()

    @JvmStatic
    fun getInstance(): MarketplaceRequests = instance
  }

  @Volatile
  private var served: Set<PluginId>? = null

  @Throws(IOException::class)
  fun loadLastCompatiblePluginDescriptors(ids: Set<PluginId>): List<PluginNode> {
    val available = served ?: throw IOException("the plug-in marketplace is not reachable from this machine")
    return ids.filter { it in available }.map { PluginNode(it, it.idString) }
  }

  /**
   * Makes the marketplace answer with the given plug-ins; null restores the refusal.
   */
  @TestOnly
  fun serveForTests(ids: Set<PluginId>?) {
    served = ids
  }
}
