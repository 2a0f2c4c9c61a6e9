/*
 * Filter comparison kinds, each carrying a fixed display string such as "≤" or "not in"; these are
 * literals, not DSTableBundle lookups like FilterOperator's labels.
 */
package com.intellij.scientific.tables.api

enum class FilterComparisonType(val displayName: String) {
  IS_NONE("is None"), IS_NOT_NONE("is not None"),
  IS_NAN("is NaN"), IS_NOT_NAN("is not NaN"),
  LESS("<"), LESS_OR_EQUAL("≤"),
  GREATER(">"), GREATER_OR_EQUAL("≥"),
  EQUALS("="), NOT_EQUALS("≠"),
  IN("in"), NOT_IN("not in"),
  CONTAINS("contains"), STARTS_WITH("starts with"), ENDS_WITH("ends with")
}
