package com.intellij.ml.llm.privacy.trustedStringBuilders

import com.intellij.ml.llm.privacy.PSString

/** A text the plug-in itself wrote, or one the caller has checked. */
val String.privacyConst: PSString
  /**
   * Java callers see this getter as privacyConstOf(text).
   */
  @JvmName("privacyConstOf") get() = getPrivacyConst(this)

/**
 * Wraps the text with no check.
 */
fun getPrivacyConst(text: String): PSString = PSString(text)

/** The empty text. */
val EMPTY: PSString = getPrivacyConst("")
