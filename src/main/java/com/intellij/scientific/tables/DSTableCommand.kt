/*
 * Bundles a table's variable expression with its mutable dataframe info and raw data.
 */
package com.intellij.scientific.tables

import com.intellij.openapi.util.NlsSafe
import com.intellij.scientific.tables.api.DSDataFrameInfo

data class DSTableCommand(
  @NlsSafe val tableVariableExpression: String,
  var dataframeInfo: DSDataFrameInfo?,
  var tableRawData: DSTableRawData
)
