/*
 * Resource-bundle accessor for messages.DSTableChartsBundle. The message function looks up a key
 * and substitutes the given parameters into it.
 */
package com.intellij.scientific.tables.charts.i18n

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE: String = "messages.DSTableChartsBundle"

object DSTableChartsBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
