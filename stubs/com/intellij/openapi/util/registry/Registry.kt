// Stand-in for the host platform's registry: keys with the defaults that plugin.xml declares.
package com.intellij.openapi.util.registry

import java.util.MissingResourceException
import java.util.concurrent.ConcurrentHashMap

class RegistryValue internal constructor(val key: String) {
  fun asString(): String = Registry.values[key] ?: throw MissingResourceException("Registry key $key is not defined", "Registry", key)
  fun asBoolean(): Boolean = asString().toBoolean()
  fun asInteger(): Int = asString().trim().toInt()
  fun asDouble(): Double = asString().trim().toDouble()
  fun isBoolean(): Boolean = asString() == "true" || asString() == "false"

  /** The chosen option of a key whose value is one of several named options, written "[a|b*|c]"; else the value. */
  val selectedOption: String get() = asOptions().firstOrNull { it.endsWith("*") }?.removeSuffix("*") ?: asString()

  /** The options of a value written "[a|b*|c]", the chosen one starred; empty for a plain value. */
  fun asOptions(): List<String> = asString().trim().takeIf { it.startsWith("[") && it.endsWith("]") }?.removeSurrounding("[", "]")?.split('|').orEmpty()

  fun setValue(value: String) {
    Registry.values[key] = value
    Registry.listeners[key]?.forEach { it.afterValueChanged(this) }
  }

  fun setValue(value: Boolean) = setValue(value.toString())
  fun setValue(value: Int) = setValue(value.toString())
  fun resetToDefault() {
    Registry.defaults[key]?.let { setValue(it) }
  }

  /** [listener] hears of changes of this key until [parentDisposable] is disposed. */
  fun addListener(listener: RegistryValueListener, parentDisposable: com.intellij.openapi.Disposable) {
    val listeners = Registry.listeners.computeIfAbsent(key) { java.util.concurrent.CopyOnWriteArrayList() }
    listeners.add(listener)
    com.intellij.openapi.util.Disposer.register(parentDisposable, com.intellij.openapi.Disposable { listeners.remove(listener) })
  }

  override fun toString(): String = "$key=${Registry.values[key]}"
}

object Registry {
  internal val values = ConcurrentHashMap<String, String>()
  internal val defaults = ConcurrentHashMap<String, String>()
  internal val listeners = ConcurrentHashMap<String, MutableList<RegistryValueListener>>()

  /** Declares a key with its default value, as a plugin.xml registryKey entry does. */
  @JvmStatic
  fun addKey(key: String, defaultValue: String) {
    defaults[key] = defaultValue
    values.putIfAbsent(key, defaultValue)
  }

  @JvmStatic
  fun get(key: String): RegistryValue = RegistryValue(key)

  @JvmStatic
  fun `is`(key: String): Boolean = get(key).asBoolean()

  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = values[key]?.toBoolean() ?: defaultValue

  @JvmStatic
  fun intValue(key: String): Int = get(key).asInteger()

  @JvmStatic
  fun intValue(key: String, defaultValue: Int): Int = values[key]?.trim()?.toIntOrNull() ?: defaultValue

}
