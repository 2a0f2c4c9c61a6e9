/*
 * Column names of a viewer state: qualified hierarchy leaf names, else flat names.
 */
package com.intellij.scientific.tables

internal fun ViewerState.getColumnNames(): List<String> {
  return dataFrameInfo.hierarchyRoot?.getLeafsFullyQualifiedNames() ?: dataFrameInfo.columnNames
}
