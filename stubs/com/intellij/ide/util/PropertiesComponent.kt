// Stand-in for the host platform's application-wide key-value settings, kept in memory.
package com.intellij.ide.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class PropertiesComponent {
  /**
   * Values live only in this process's memory, unlike the platform's, which saves them and gives
   * them back after a restart.
   */
  private val values = ConcurrentHashMap<String, String>()

  companion object {
    @JvmStatic
    fun getInstance(): PropertiesComponent = ApplicationManager.getApplication().service()
  }

  fun getValue(name: String): String? = values[name]

  fun setValue(name: String, value: String?) {
    if (value == null) values.remove(name) else values[name] = value
  }

  fun setValue(name: String, value: Boolean) = setValue(name, value.toString())

  fun setValue(name: String, value: Boolean, defaultValue: Boolean) = if (value == defaultValue) unsetValue(name) else setValue(name, value)

  fun setValue(name: String, value: Float, defaultValue: Float) = if (value == defaultValue) unsetValue(name) else setValue(name, value.toString())

  fun getFloat(name: String, defaultValue: Float): Float = values[name]?.toFloatOrNull() ?: defaultValue

  fun unsetValue(name: String) {
    values.remove(name)
  }

  fun getBoolean(name: String, defaultValue: Boolean): Boolean = values[name]?.toBoolean() ?: defaultValue

  fun getLong(name: String, defaultValue: Long): Long = values[name]?.toLongOrNull() ?: defaultValue
}
