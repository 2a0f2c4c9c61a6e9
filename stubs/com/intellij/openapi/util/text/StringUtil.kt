// Stand-in for the host platform's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  /** Doubles each '_' and '&' so that a menu shows them instead of taking them as mnemonics. */
  @JvmStatic
  fun escapeMnemonics(text: String): String = text.replace("_", "__").replace("&", "&&")
}
