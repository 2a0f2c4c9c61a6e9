// Stand-in for the host platform's embedded browser: this machine has none.
package com.intellij.ui.jcef

/**
 * Always false in this stub, unlike the platform, which reports whether the embedded browser can
 * run.
 */
object JBCefApp {
  @JvmStatic
  fun isSupported(): Boolean = false
}
