/*
 * Finds a table data provider through the tableDataProviderFactory extension point. The companion
 * asks each registered factory in turn and returns the first non-null provider.
 */
package com.intellij.scientific.tables.api

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface TableDataProviderFactory {
  companion object {
    val EP_NAME: ExtensionPointName<TableDataProviderFactory> =
      ExtensionPointName.create("com.intellij.scientific.tables.tableDataProviderFactory")

    fun getTableDataProvider(project: Project, type: DSTableDataType, text: DSTableText): DSTableDataProvider {
      // Throws IllegalStateException for NOT_ANY. If no factory answers, firstNotNullOf throws
      // NoSuchElementException.
      check(type != DSTableDataType.NOT_ANY) { "Should not be called" }
      return EP_NAME.extensionList.firstNotNullOf { it.getTableDataProvider(project, type, text) }
    }
  }

  fun getTableDataProvider(project: Project, type: DSTableDataType, text: DSTableText): DSTableDataProvider?
}
