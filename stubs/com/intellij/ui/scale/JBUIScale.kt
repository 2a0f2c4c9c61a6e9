// Stand-in for the host platform's HiDPI scaling: this host draws at scale 1.
package com.intellij.ui.scale

object JBUIScale {
  /**
   * Gives the value unchanged here; the platform multiplies it by the user scale factor.
   */
  @JvmStatic
  fun scale(value: Int): Int = value
}
