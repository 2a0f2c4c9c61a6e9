package com.intellij.ml.inline.completion.impl.configuration

/** Which errors found in a proposal still let it be shown. */
enum class RedCodePolicy {
  PROHIBIT_CRITICAL_ERRORS,
  /**
   * Critical errors after the first line break do not block the proposal.
   */
  PROHIBIT_CRITICAL_ERRORS_IN_FIRST_LINE,
  ALLOW_EVERYTHING,
}
