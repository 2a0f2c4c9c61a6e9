// Stand-in for the host platform's advanced settings: values by id, kept in memory; an unknown id is an error.
package com.intellij.openapi.options.advanced

import java.util.concurrent.ConcurrentHashMap

object AdvancedSettings {
  private val values = ConcurrentHashMap<String, Any>()

  @JvmStatic
  fun getBoolean(id: String): Boolean = values[id] as? Boolean ?: throw IllegalArgumentException("Advanced setting $id is not registered")

  @JvmStatic
  fun setBoolean(id: String, value: Boolean) {
    values[id] = value
  }
}
