package com.intellij.ml.llm.completion.cloud.privacy

import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.trustedStringBuilders.privacyConst

/** A text of the user's code that goes into a completion prompt. */
data class PString(override val string: String) : PStringEx {
  /**
   * The text is passed on unchanged, with no check of its own.
   */
  override fun to(): PSString = string.privacyConst
}
