/*
 * Gives the AI installer's localized messages from the messages.LLMInstallerBundle resource
 * bundle.
 */
package com.intellij.llmInstaller

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.LLMInstallerBundle"

object LLMInstallerBundle : DynamicBundle(BUNDLE) {
  /**
   * JvmStatic lets Java call message directly; params fill the placeholders of the key's text.
   */
  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
