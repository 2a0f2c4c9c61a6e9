/*
 * Base factory bound to one DSTableDataType. For any other type it returns null, so the
 * extension-point search moves on; otherwise it delegates to the type-free overload.
 */
package com.intellij.scientific.tables.api

import com.intellij.openapi.project.Project

abstract class TypeBasedTableDataProviderFactory(val myType: DSTableDataType) : TableDataProviderFactory {
  override fun getTableDataProvider(project: Project, type: DSTableDataType, text: DSTableText): DSTableDataProvider? {
    if (type != myType) return null
    return getTableDataProvider(project, text)
  }

  abstract fun getTableDataProvider(project: Project, text: DSTableText): DSTableDataProvider
}
