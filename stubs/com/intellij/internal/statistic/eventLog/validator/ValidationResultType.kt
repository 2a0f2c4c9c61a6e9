// Stand-in for the host platform's usage-log validation results.
package com.intellij.internal.statistic.eventLog.validator

enum class ValidationResultType(val description: String) {
  ACCEPTED("accepted"), REJECTED("validation.unmatched_rule"), THIRD_PARTY("third.party")
}
