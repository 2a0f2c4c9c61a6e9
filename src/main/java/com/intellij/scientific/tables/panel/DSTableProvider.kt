/*
 * Factory for DSTable views. Hierarchical support is off unless the caller turns it on, and the
 * caller must always supply the dynamic-table flag.
 */
package com.intellij.scientific.tables.panel

import com.intellij.openapi.project.Project
import com.intellij.scientific.tables.api.DSPanelInfo
import com.intellij.scientific.tables.api.DSTableDataType

interface DSTableProvider {

  fun createTable(
    project: Project,
    panelInfo: DSPanelInfo,
    enableHierarchicalSupport: Boolean = false,
    dataType: DSTableDataType,
    isDynamicTable: Boolean,
  ): DSTable
}
