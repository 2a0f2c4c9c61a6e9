/*
 * Localized messages of cloud completion, loaded from the messages.CloudCompletionBundle resource
 * bundle.
 */
package com.intellij.ml.llm.completion.cloud

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.CloudCompletionBundle"

object CloudCompletionBundle : DynamicBundle(BUNDLE) {
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
