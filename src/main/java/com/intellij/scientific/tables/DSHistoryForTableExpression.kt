/*
 * Pairs a table expression with the one before it, which may be null.
 */
package com.intellij.scientific.tables

data class DSHistoryForTableExpression(
  val previousTableVariableExpression: String?,
  val currentTableVariableExpression: String
)
