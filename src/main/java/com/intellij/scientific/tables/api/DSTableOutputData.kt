/*
 * Bundles a table's optional variable name, editor tab name, text and data type.
 */
package com.intellij.scientific.tables.api

data class DSTableOutputData(
    val varName: String?,
    val editorTabName: String,
    val tableText: DSTableText,
    val dataType: DSTableDataType
)
