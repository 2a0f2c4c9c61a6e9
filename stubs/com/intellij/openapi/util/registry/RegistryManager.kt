// Stand-in for the host platform's registry service and its change listener: the in-memory registry's keys.
package com.intellij.openapi.util.registry

class RegistryManager private constructor() {
  fun get(key: String): RegistryValue = Registry.get(key)

  companion object {
    private val INSTANCE = RegistryManager()

    @JvmStatic
    fun getInstance(): RegistryManager = INSTANCE
  }
}

interface RegistryValueListener {
  fun afterValueChanged(value: RegistryValue) {}
}
