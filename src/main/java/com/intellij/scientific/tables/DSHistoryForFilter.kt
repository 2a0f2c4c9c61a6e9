/*
 * Pairs the prior and current filter; either may be null.
 */
package com.intellij.scientific.tables

import com.intellij.scientific.tables.api.FilterExpression

data class DSHistoryForFilter(val previousFilter: FilterExpression?, val currentFilter: FilterExpression?)
