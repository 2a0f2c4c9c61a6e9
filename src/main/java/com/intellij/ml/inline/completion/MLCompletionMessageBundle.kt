package com.intellij.ml.inline.completion

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.MLCompletionMessageBundle"

object MLCompletionMessageBundle : DynamicBundle(BUNDLE) {
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}

/** Whether this is a nightly build, where unfinished features are on; the host here is a release build. */
object NightlySupport {
  fun isNightly(): Boolean = false

  private val isUnitTest: Boolean get() = com.intellij.openapi.application.ApplicationManager.getApplication()?.isUnitTestMode == true

  fun isNightlyOrUnitTest(): Boolean = isNightly() || isUnitTest

  fun isNightlyAndNotUnitTest(): Boolean = isNightly() && !isUnitTest
}
