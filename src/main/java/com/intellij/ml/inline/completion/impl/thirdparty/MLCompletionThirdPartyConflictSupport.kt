package com.intellij.ml.inline.completion.impl.thirdparty

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.registry.Registry

/** Tells whether another inline completion plug-in is loaded, whose suggestions would compete with these. */
@Service(Service.Level.APP)
class MLCompletionThirdPartyConflictSupport {
  /** The ids of such plug-ins come from the registry, comma-separated. */
  fun conflictExists(): Boolean = Registry.get("ml.completion.conflicting.plugins").asString().split(',').map { it.trim() }
    .any { it.isNotEmpty() && PluginManagerCore.getPlugin(PluginId.getId(it)) != null }

  /**
   * Empty ids, as from "a,,b" or a trailing comma, are skipped. The registry is read anew on each
   * call, so a change applies without a restart.
   */
  companion object {
    /**
     * An application-level service: one instance shared by all projects.
     */
    fun getInstance(): MLCompletionThirdPartyConflictSupport = service()
  }
}
