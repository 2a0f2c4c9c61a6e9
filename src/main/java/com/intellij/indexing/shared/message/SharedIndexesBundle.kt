/*
 * Looks up the plugin's localized messages by key in the SharedIndexesBundle resource bundle.
 */
package com.intellij.indexing.shared.message

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.SharedIndexesBundle"

object SharedIndexesBundle {
  private val INSTANCE = DynamicBundle(SharedIndexesBundle::class.java, BUNDLE)

  /**
   * The params fill the message's placeholders in order.
   */
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): @Nls String =
    INSTANCE.getMessage(key, *params)
}
