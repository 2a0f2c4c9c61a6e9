/*
 * Detects a table's data type by polling the registered tableDataTypeDetector extensions in order.
 * The first non-null answer wins, and null means that no detector returned a type.
 */
package com.intellij.scientific.tables.api

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.extensions.ExtensionPointName

interface TableDataTypeDetector {
  companion object {
    val EP_NAME: ExtensionPointName<TableDataTypeDetector> =
      ExtensionPointName.create("com.intellij.scientific.tables.tableDataTypeDetector")

    fun getTableDataType(dataObject: ObjectNode, hasOutputInCurrentSession: Boolean): DSTableDataType? {
      return EP_NAME.extensionList.firstNotNullOfOrNull { it.detectTableType(dataObject, hasOutputInCurrentSession) }
    }
    fun getTableDataType(data: String?): DSTableDataType? {
      return EP_NAME.extensionList.firstNotNullOfOrNull { it.detectTableType(data) }
    }
  }

  fun detectTableType(dataObject: ObjectNode, hasOutputInCurrentSession: Boolean): DSTableDataType?
  fun detectTableType(data: String?): DSTableDataType? = null
}
