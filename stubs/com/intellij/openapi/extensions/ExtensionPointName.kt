// Stand-in for the host platform's extension points; the launcher fills them from plugin.xml.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager

/** Gives the extensions registered under a qualified extension point name. */
interface ExtensionsArea {
  fun <T : Any> getExtensions(name: String): List<T>
}

abstract class BaseExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  protected fun all(): List<T> = (ApplicationManager.getApplication() as ExtensionsArea).getExtensions(name)

  override fun toString(): String = name
}

class ExtensionPointName<T : Any>(name: String) : BaseExtensionPointName<T>(name) {
  val extensionList: List<T> get() = all()
  /**
   * Gives an Array of Any in this stub, where the platform's gives an array of the extension type.
   */
  val extensions: Array<Any> get() = all().toTypedArray<Any>()

  fun <V : T> findExtension(instanceOf: Class<V>): V? = all().firstNotNullOfOrNull { instanceOf.takeIf { c -> c.isInstance(it) }?.cast(it) }

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}

class PluginId private constructor(val idString: String) {
  override fun equals(other: Any?): Boolean = other is PluginId && other.idString == idString
  override fun hashCode(): Int = idString.hashCode()
  override fun toString(): String = idString

  companion object {
    @JvmStatic
    fun getId(idString: String): PluginId = PluginId(idString)

  }
}
