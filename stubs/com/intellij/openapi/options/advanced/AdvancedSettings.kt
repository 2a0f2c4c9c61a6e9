// Stand-in for the host platform's advanced settings: values by id as plugin.xml registers them, kept in memory; an unknown id is an error, and a change is published on the application's bus.
package com.intellij.openapi.options.advanced

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap

object AdvancedSettings {
  private val values = ConcurrentHashMap<String, Boolean>()

  /** Registers [id] with its default value, as the host does for each advanced setting that plugin.xml declares. */
  @JvmStatic
  fun register(id: String, default: Boolean) {
    values.putIfAbsent(id, default)
  }

  @JvmStatic
  fun getBoolean(id: String): Boolean = values[id] ?: throw IllegalArgumentException("Advanced setting $id is not registered")

  @JvmStatic
  fun setBoolean(id: String, value: Boolean) {
    val old = getBoolean(id)
    values[id] = value
    if (old != value) {
      ApplicationManager.getApplication().messageBus.syncPublisher(AdvancedSettingsChangeListener.TOPIC).advancedSettingChanged(id, old, value)
    }
  }
}
