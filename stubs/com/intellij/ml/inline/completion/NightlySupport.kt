// Stand-in for the host's build type: a release build, so nightly-only features stay off.
package com.intellij.ml.inline.completion

/** Whether this is a nightly build, where unfinished features are on; the host here is a release build. */
object NightlySupport {
  fun isNightly(): Boolean = false

  private val isUnitTest: Boolean get() = com.intellij.openapi.application.ApplicationManager.getApplication()?.isUnitTestMode == true

  fun isNightlyOrUnitTest(): Boolean = isNightly() || isUnitTest

  fun isNightlyAndNotUnitTest(): Boolean = isNightly() && !isUnitTest
}
