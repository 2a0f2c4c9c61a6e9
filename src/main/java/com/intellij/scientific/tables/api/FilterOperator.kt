/*
 * OR and AND operators whose localized display names are fetched from DSTableBundle once, when the
 * enum initializes.
 */
package com.intellij.scientific.tables.api

import com.intellij.scientific.tables.DSTableBundle

enum class FilterOperator(val displayName: String) {
  OR(DSTableBundle.message("ds.TableFiltering.FilterView.panel.operator.or")),
  AND(DSTableBundle.message("ds.TableFiltering.FilterView.panel.operator.and"))
}
