/*
 * Gives localized messages for the DataSpell part of the AI installer, read from its own resource
 * bundle, separate from the main installer bundle.
 */
package com.intellij.llmInstaller.ds

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.DataSpellLLMInstallerBundle"

object DataSpellLLMInstallerBundle : DynamicBundle(BUNDLE) {
  /**
   * JvmStatic lets Java call message directly; params fill the placeholders of the key's text.
   */
  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
