/*
 * Holds the three parts of a single filter expression as observable properties of one
 * PropertyGraph, so UI controls can bind to them and other properties can depend on them.
 * fromFilterSingleExpression creates the properties from an expression, and
 * toFilterSingleExpression reads their current values back into a new expression.
 */
package com.intellij.scientific.tables.panel.filtering

import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.api.FilterExpression

data class FilterSingleExpressionGraphProperty(val columnName: GraphProperty<String>,
                                               val condition: GraphProperty<FilterComparisonType>,
                                               val filterValue: GraphProperty<String>) {
  companion object {
    fun fromFilterSingleExpression(filter: FilterExpression.SingleExpression, propertyGraph: PropertyGraph): FilterSingleExpressionGraphProperty =
      FilterSingleExpressionGraphProperty(
        columnName = propertyGraph.property(filter.columnName),
        condition = propertyGraph.property(filter.condition),
        filterValue = propertyGraph.property(filter.filterValue)
      )
  }

  /**
   * Each call reads the properties at that moment, so the result includes edits made through bound
   * controls up to then.
   */
  fun toFilterSingleExpression(): FilterExpression.SingleExpression = FilterExpression.SingleExpression(
    columnName = columnName.get(),
    condition = condition.get(),
    filterValue = filterValue.get()
  )
}
