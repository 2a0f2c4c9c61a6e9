package com.intellij.ml.inline.completion.impl.logs.validation

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule

/** Accepts error names made of letters, digits, dots, dashes and underscores only, so no code text is logged. */
class InspectionValidationRule : CustomValidationRule() {
  override fun getRuleId(): String = "ml_completion_inspection"

  /**
   * Empty data is rejected. isLetterOrDigit accepts Unicode letters too, not only ASCII.
   * "foo.bar-1" passes, while "a b" or "x(y)" is rejected.
   */
  override fun doValidate(data: String, context: EventContext): ValidationResultType =
    if (data.isNotEmpty() && data.all { it.isLetterOrDigit() || it in "._-" }) ValidationResultType.ACCEPTED else ValidationResultType.REJECTED
}
