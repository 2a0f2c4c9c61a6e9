/*
 * Models a serializable filter as a tree of column conditions joined by And/Or nodes; the tree can
 * be flattened to its leaf conditions and rebuilt from such a list using one operator.
 */
package com.intellij.scientific.tables.api

import kotlinx.serialization.Serializable

@Serializable
sealed class FilterExpression {


  @Serializable
  data class SingleExpression(
    val columnName: String,
    val condition: FilterComparisonType,
    val filterValue: String) : FilterExpression()

  @Serializable
  data class Or(
    val left: FilterExpression,
    val right: FilterExpression
  ) : FilterExpression()

  @Serializable
  data class And(
    val left: FilterExpression,
    val right: FilterExpression
  ) : FilterExpression()


  /**
   * Collects leaves left to right and drops the operators, so a mixed And/Or tree cannot be
   * restored exactly.
   */
  fun getFlatFilterExpression() : List<SingleExpression> {
    return when (this) {
      is SingleExpression -> listOf(this)
      is Or -> left.getFlatFilterExpression() + right.getFlatFilterExpression()
      is And -> left.getFlatFilterExpression() + right.getFlatFilterExpression()
    }
  }

  companion object {
    fun fromFlatExpression(filters: List<SingleExpression>, operator: FilterOperator) : FilterExpression? {
      // An empty list yields null and a single filter is returned unchanged; [a, b, c] with AND
      // yields And(And(a, b), c).
      return filters.reduceOrNull { acc: FilterExpression, e: SingleExpression ->
        when (operator) {
          FilterOperator.AND -> And(acc, e)
          FilterOperator.OR -> Or(acc, e)
        }
      }
    }
  }
}
