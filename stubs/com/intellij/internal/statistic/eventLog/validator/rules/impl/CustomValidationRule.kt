// Stand-in for the host platform's custom usage-log validation rules: a value a rule rejects is recorded as rejected.
package com.intellij.internal.statistic.eventLog.validator.rules.impl

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext

abstract class CustomValidationRule {
  abstract fun getRuleId(): String

  abstract fun doValidate(data: String, context: EventContext): ValidationResultType

  /** The value as the log records it: the data when accepted, the rejection otherwise. */
  fun recorded(data: String?, context: EventContext): String =
    if (data != null && doValidate(data, context) == ValidationResultType.ACCEPTED) data else ValidationResultType.REJECTED.description
}
