// Stand-in for the host platform's product checks: this host is the generic one, no specific IDE product.
package com.intellij.util

/**
 * Both checks are always false in this stub, unlike the platform, which tests the running product.
 */
object PlatformUtils {
  @JvmStatic
  fun isDataSpell(): Boolean = false

  @JvmStatic
  fun isCidr(): Boolean = false
}
