/*
 * Looks up localized texts in the MLCompletionMessageBundle resource bundle; message fills a key's
 * placeholders with the given parameters.
 */
package com.intellij.ml.inline.completion

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.MLCompletionMessageBundle"

object MLCompletionMessageBundle : DynamicBundle(BUNDLE) {
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
