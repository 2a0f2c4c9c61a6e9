// Stand-in for the host platform's message bundles, read from messages/*.properties.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

open class AbstractBundle(private val pathToBundle: String) {
  /**
   * Always the root locale, while the platform follows the IDE's language.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, javaClass.classLoader) }

  fun getMessage(key: String, vararg params: Any?): String = format(bundle.getString(key), params)

  fun getLazyMessage(key: String, vararg params: Any?): Supplier<String> = Supplier { getMessage(key, *params) }

  fun containsKey(key: String): Boolean = bundle.containsKey(key)

  companion object {
    @JvmStatic
    fun message(bundle: ResourceBundle, key: String, vararg params: Any?): String = format(bundle.getString(key), params)

    private fun format(value: String, params: Array<out Any?>): String =
      if (params.isNotEmpty() && value.contains('{')) MessageFormat.format(value, *params) else value
  }
}

open class DynamicBundle(pathToBundle: String) : AbstractBundle(pathToBundle) {
  /**
   * bundleClass is ignored here.
   */
  constructor(@Suppress("UNUSED_PARAMETER") bundleClass: Class<*>, pathToBundle: String) : this(pathToBundle)
}
