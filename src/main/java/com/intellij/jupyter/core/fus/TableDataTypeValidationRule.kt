package com.intellij.jupyter.core.fus

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule

/**
 * Lets only the known table types of execution results into the usage log; any other string (a user's own class
 * name, say) is rejected.
 */
class TableDataTypeValidationRule : CustomValidationRule() {
  /**
   * The id by which event fields refer to this rule.
   */
  override fun getRuleId(): String = "jupyter_table_data_type"

  /**
   * Exact, case-sensitive match: "pandas.DataFrame" is accepted, "pandas.dataframe" is rejected.
   */
  override fun doValidate(data: String, context: EventContext): ValidationResultType =
    if (data in TABLE_TYPES) ValidationResultType.ACCEPTED else ValidationResultType.REJECTED

  companion object {
    val TABLE_TYPES: Set<String> = setOf(
      "none", "pandas.DataFrame", "pandas.Series", "polars.DataFrame", "polars.Series",
      "numpy.ndarray", "pyspark.sql.DataFrame", "dict", "list",
    )
  }
}
