package com.intellij.ml.inline.completion.impl.inline

/** Whether a request may get a proposal of several lines. */
enum class MultiLineApplicabilityResult(val isApplicable: Boolean) {
  APPLICABLE(true),
  NOT_APPLICABLE(false),
  /**
   * Not applicable either, but kept apart so that a language opt-out can be told from other
   * causes.
   */
  DISABLED_BY_LANGUAGE(false),
}
